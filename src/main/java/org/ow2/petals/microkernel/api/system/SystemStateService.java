package org.ow2.petals.microkernel.api.system;

import java.util.List;

import org.ow2.petals.systemstate.SystemStateException;
import org.ow2.petals.systemstate.generated.Component;
import org.ow2.petals.systemstate.generated.ServiceAssembly;
import org.ow2.petals.systemstate.generated.SharedLibrary;

/**
 * The system-state service: records the container's installed components, shared libraries and service
 * assemblies, and keeps them across restarts.
 */
public interface SystemStateService {

    /** Records a new component state holder with the given name and type, and returns it. */
    Component createComponentStateHolder(final String componentName, final String componentType)
            throws SystemStateException;

    /** Returns the state holder of the named component, or null when none is held. */
    Component getComponentStateHolder(final String componentName);

    /** Returns every component state holder. */
    List<Component> getComponentStateHolders();

    /** Sets the life-cycle state of the named component. */
    void updateComponentLifeCycleState(final String componentName, final String state) throws SystemStateException;

    /** Sets the installation state of the named component. */
    void updateComponentInstallationState(final String componentName, final String installationState)
            throws SystemStateException;

    /** Tells whether the named component is held with the installation state Installed. */
    boolean isComponentInstalled(final String componentName);

    /** Removes the state holder of the named component, and returns it. */
    Component deleteComponentStateHolder(final String componentName) throws SystemStateException;

    /** Records a new shared library state holder with the given name, version and path, and returns it. */
    SharedLibrary createSharedLibraryStateHolder(final String slName, final String slVersion, final String slPath)
            throws SystemStateException;

    /** Returns the state holder of the shared library of that name and version, or null when none is held. */
    SharedLibrary getSharedLibraryStateHolder(final String slName, final String slVersion);

    /** Returns every shared library state holder. */
    List<SharedLibrary> getSharedLibraryStateHolders();

    /** Returns the state holders of every version of the named shared library. */
    List<SharedLibrary> getSharedLibraryStateHolders(final String usedLibrary);

    /** Removes the state holder of the shared library of that name and version, and returns it. */
    SharedLibrary deleteSharedLibraryStateHolder(final String slName, final String slVersion)
            throws SystemStateException;

    /** Records a new service assembly state holder with the given name and path, and returns it. */
    ServiceAssembly createServiceAssemblyStateHolder(final String saName, final String saPath)
            throws SystemStateException;

    /** Returns the state holder of the named service assembly, or null when none is held. */
    ServiceAssembly getServiceAssemblyStateHolder(final String saName);

    /** Returns every service assembly state holder. */
    List<ServiceAssembly> getServiceAssemblyStateHolders();

    /** Sets the state of the named service assembly. */
    void updateServiceAssemblyState(final String saName, final String state) throws SystemStateException;

    /** Removes the state holder of the named service assembly, and returns it. */
    ServiceAssembly deleteServiceAssemblyStateHolder(final String saName) throws SystemStateException;
}
