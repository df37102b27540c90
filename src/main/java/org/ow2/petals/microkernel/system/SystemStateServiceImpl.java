package org.ow2.petals.microkernel.system;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.ow2.petals.microkernel.api.system.SystemStateService;
import org.ow2.petals.systemstate.SystemStateException;
import org.ow2.petals.systemstate.generated.Component;
import org.ow2.petals.systemstate.generated.ServiceAssembly;
import org.ow2.petals.systemstate.generated.SharedLibrary;
import org.ow2.petals.systemstate.generated.SystemState;

/**
 * Content of the system-state service: it holds the system state and writes it as XML to its state file after
 * every change.
 */
public class SystemStateServiceImpl implements SystemStateService {

    /**
     * Installation state of an installed component.
     */
    private static final String INSTALLED = "Installed";

    /**
     * JAXB context of the system-state classes.
     */
    private final JAXBContext context;

    /**
     * File the system state is read from and written to.
     */
    private final File stateFile;

    /**
     * The system state held.
     */
    private final SystemState state;

    /**
     * Creates the service on a state file, and reads the system state from it when it exists.
     * 
     * @param stateFile the file that keeps the system state
     * @throws SystemStateException when the state file can't be read
     */
    public SystemStateServiceImpl(final File stateFile) throws SystemStateException {
        this.stateFile = stateFile;
        try {
            // A missing file gives an empty state, and nothing is written until the first change,
            // so a service that is never changed leaves no file.
            this.context = JAXBContext.newInstance(SystemState.class);
            this.state = stateFile.exists() ? (SystemState) this.context.createUnmarshaller().unmarshal(stateFile)
                    : new SystemState();
        } catch (final JAXBException e) {
            // A file that isn't a valid system state, such as plain text, makes construction fail
            // here rather than on first use.
            throw new SystemStateException("Can't read the system state from " + stateFile, e);
        }
    }

    @Override
    public Component createComponentStateHolder(final String componentName, final String componentType)
            throws SystemStateException {
        // Lookups return the first match, so a second holder with the same name could never be
        // found; this check keeps component names unique.
        notHeld(this.getComponentStateHolder(componentName), "Component " + componentName);
        final Component component = new Component();
        component.setName(componentName);
        component.setType(componentType);
        // If saving fails, the holder stays in the list in memory but not in the file, until a
        // later save succeeds.
        return this.add(this.state.getComponent(), component);
    }

    @Override
    public Component getComponentStateHolder(final String componentName) {
        // A null name matches no holder, since equals with null is false, so it returns null.
        return this.state.getComponent().stream().filter(c -> c.getName().equals(componentName)).findFirst()
                .orElse(null);
    }

    @Override
    public List<Component> getComponentStateHolders() {
        return this.state.getComponent();
    }

    @Override
    public void updateComponentLifeCycleState(final String componentName, final String state)
            throws SystemStateException {
        // held throws before anything changes, so an unknown name leaves both the state and the
        // file untouched.
        held(this.getComponentStateHolder(componentName), "Component " + componentName).setLifeCycleState(state);
        this.save();
    }

    @Override
    public void updateComponentInstallationState(final String componentName, final String installationState)
            throws SystemStateException {
        held(this.getComponentStateHolder(componentName), "Component " + componentName)
                .setInstallationState(installationState);
        this.save();
    }

    @Override
    public boolean isComponentInstalled(final String componentName) {
        final Component component = this.getComponentStateHolder(componentName);
        // A holder whose installation state was never set has null here, which counts as not
        // installed. The match is exact: "installed" doesn't count.
        return component != null && INSTALLED.equals(component.getInstallationState());
    }

    @Override
    public Component deleteComponentStateHolder(final String componentName) throws SystemStateException {
        // held runs before remove is entered, so an unknown name throws and nothing is written.
        return this.remove(this.state.getComponent(),
                held(this.getComponentStateHolder(componentName), "Component " + componentName));
    }

    @Override
    public SharedLibrary createSharedLibraryStateHolder(final String slName, final String slVersion,
            final String slPath) throws SystemStateException {
        // The key is name plus version: lib 1.0 and lib 2.0 may both be held, but not lib 1.0
        // twice.
        notHeld(this.getSharedLibraryStateHolder(slName, slVersion), "Shared library " + slName + " " + slVersion);
        final SharedLibrary sharedLibrary = new SharedLibrary();
        sharedLibrary.setName(slName);
        sharedLibrary.setVersion(slVersion);
        sharedLibrary.setPath(slPath);
        return this.add(this.state.getSharedLibrary(), sharedLibrary);
    }

    @Override
    public SharedLibrary getSharedLibraryStateHolder(final String slName, final String slVersion) {
        // Among the versions of that name, the first with an equal version wins. A null version
        // matches nothing.
        return this.getSharedLibraryStateHolders(slName).stream().filter(sl -> sl.getVersion().equals(slVersion))
                .findFirst().orElse(null);
    }

    @Override
    public List<SharedLibrary> getSharedLibraryStateHolders() {
        return this.state.getSharedLibrary();
    }

    @Override
    public List<SharedLibrary> getSharedLibraryStateHolders(final String usedLibrary) {
        // Collects into a new list in state order, for example lib 1.0 then lib 2.0 gives 1.0,
        // 2.0. Changing that list leaves the state as it is.
        return this.state.getSharedLibrary().stream().filter(sl -> sl.getName().equals(usedLibrary))
                .collect(Collectors.toList());
    }

    @Override
    public SharedLibrary deleteSharedLibraryStateHolder(final String slName, final String slVersion)
            throws SystemStateException {
        return this.remove(this.state.getSharedLibrary(),
                held(this.getSharedLibraryStateHolder(slName, slVersion), "Shared library " + slName + " " + slVersion));
    }

    @Override
    public ServiceAssembly createServiceAssemblyStateHolder(final String saName, final String saPath)
            throws SystemStateException {
        notHeld(this.getServiceAssemblyStateHolder(saName), "Service assembly " + saName);
        final ServiceAssembly serviceAssembly = new ServiceAssembly();
        serviceAssembly.setName(saName);
        serviceAssembly.setPath(saPath);
        return this.add(this.state.getServiceAssembly(), serviceAssembly);
    }

    @Override
    public ServiceAssembly getServiceAssemblyStateHolder(final String saName) {
        return this.state.getServiceAssembly().stream().filter(sa -> sa.getName().equals(saName)).findFirst()
                .orElse(null);
    }

    @Override
    public List<ServiceAssembly> getServiceAssemblyStateHolders() {
        return this.state.getServiceAssembly();
    }

    @Override
    public void updateServiceAssemblyState(final String saName, final String state) throws SystemStateException {
        // An unknown name throws before any change, so the state is only written when a holder was
        // found.
        held(this.getServiceAssemblyStateHolder(saName), "Service assembly " + saName).setState(state);
        this.save();
    }

    @Override
    public ServiceAssembly deleteServiceAssemblyStateHolder(final String saName) throws SystemStateException {
        return this.remove(this.state.getServiceAssembly(),
                held(this.getServiceAssemblyStateHolder(saName), "Service assembly " + saName));
    }

    /**
     * Checks that a holder is held.
     * 
     * @param holder the holder found, or null
     * @param what the holder's kind and key, for the message
     * @return the holder
     * @throws SystemStateException when no holder is held
     */
    private static <T> T held(final T holder, final String what) throws SystemStateException {
        // Turns a null lookup into an error naming the kind and key, for example "Component comp
        // is not held in the system state".
        if (holder == null) {
            throw new SystemStateException(what + " is not held in the system state");
        }
        return holder;
    }

    /**
     * Checks that no holder is held yet.
     * 
     * @param holder the holder found, or null
     * @param what the holder's kind and key, for the message
     * @throws SystemStateException when a holder is held already
     */
    private static void notHeld(final Object holder, final String what) throws SystemStateException {
        if (holder != null) {
            throw new SystemStateException(what + " is already held in the system state");
        }
    }

    /**
     * Adds a holder to its list and writes the system state.
     * 
     * @param holders the list of the holder's kind
     * @param holder the holder to add
     * @return the holder
     * @throws SystemStateException when the state file can't be written
     */
    private <T> T add(final List<T> holders, final T holder) throws SystemStateException {
        // Adding comes before saving so that the file written includes the new holder.
        holders.add(holder);
        this.save();
        return holder;
    }

    /**
     * Removes a holder from its list and writes the system state.
     * 
     * @param holders the list of the holder's kind
     * @param holder the holder to remove
     * @return the holder
     * @throws SystemStateException when the state file can't be written
     */
    private <T> T remove(final List<T> holders, final T holder) throws SystemStateException {
        holders.remove(holder);
        this.save();
        return holder;
    }

    /**
     * Writes the system state to the state file.
     * 
     * @throws SystemStateException when the state file can't be written
     */
    private void save() throws SystemStateException {
        try {
            // A new marshaller is made on each call, since JAXB marshallers aren't meant to be
            // shared. Each save writes the whole state over the file.
            this.context.createMarshaller().marshal(this.state, this.stateFile);
        } catch (final JAXBException e) {
            throw new SystemStateException("Can't write the system state to " + this.stateFile, e);
        }
    }
}
