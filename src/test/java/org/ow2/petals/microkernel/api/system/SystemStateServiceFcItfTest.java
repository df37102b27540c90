/*
 * Tests the system-state service by calling it through its Fractal interface wrapper, on a state
 * file in a temporary folder that JUnit creates anew for each test. Every test gets its wrapper
 * from bind(), which builds a SystemStateServiceImpl on state.xml; the service saves the file
 * after each create, update and delete, so a second bind in the same test reads back what the
 * first one wrote. The tests cover components, shared libraries, service assemblies, read-back
 * after a restart, error cases, and how the wrapper binds and forwards calls.
 */
package org.ow2.petals.microkernel.api.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.fractal.api.Component;
import org.ow2.petals.microkernel.system.SystemStateServiceImpl;
import org.ow2.petals.systemstate.SystemStateException;
import org.ow2.petals.systemstate.generated.SharedLibrary;

/**
 * Tests the system-state service through its Fractal server interface, bound as the runtime binds it.
 */
public class SystemStateServiceFcItfTest {

    /**
     * Folder of the state file.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Binds a new interface to a new service on the state file, as the runtime does.
     * 
     * @return the bound interface
     * @throws SystemStateException when the state file can't be read
     */
    private SystemStateServiceFcItf bind() throws SystemStateException {
        final SystemStateServiceFcItf itf = new SystemStateServiceFcItf();
        // The service reads state.xml in its constructor when the file exists, so each call to
        // bind gives a new service that sees everything saved before.
        itf.setFcItfImpl(new SystemStateServiceImpl(this.stateFile()));
        return itf;
    }

    /**
     * @return the state file
     */
    private File stateFile() {
        // The path is the same on every call within one test, but the TemporaryFolder rule gives
        // each test a new root, so tests never share a state file.
        return new File(this.folder.getRoot(), "state.xml");
    }

    @Test
    public void components() throws Exception {
        final SystemStateServiceFcItf itf = this.bind();
        itf.createComponentStateHolder("comp1", "BC");
        itf.createComponentStateHolder("comp2", "SE");
        itf.updateComponentLifeCycleState("comp2", "Started");
        // comp2 has a life-cycle state but no installation state yet, and only the exact
        // installation state "Installed" counts.
        assertFalse(itf.isComponentInstalled("comp2"));
        itf.updateComponentInstallationState("comp2", "Installed");
        assertTrue(itf.isComponentInstalled("comp2"));
        // comp1 was never given an installation state.
        assertFalse(itf.isComponentInstalled("comp1"));
        assertEquals("SE", itf.getComponentStateHolder("comp2").getType());
        assertEquals("Started", itf.getComponentStateHolder("comp2").getLifeCycleState());
        assertEquals(2, itf.getComponentStateHolders().size());
        // Delete returns the removed holder, so its type can still be read.
        assertEquals("BC", itf.deleteComponentStateHolder("comp1").getType());
        assertNull(itf.getComponentStateHolder("comp1"));
        assertEquals(1, itf.getComponentStateHolders().size());
    }

    @Test
    public void sharedLibraries() throws Exception {
        final SystemStateServiceFcItf itf = this.bind();
        itf.createSharedLibraryStateHolder("lib", "1.0", "/lib-1.0");
        itf.createSharedLibraryStateHolder("lib", "2.0", "/lib-2.0");
        itf.createSharedLibraryStateHolder("other", "1.0", "/other-1.0");
        // The lookup by name keeps list order, so the versions come back in creation order, and
        // "other" is filtered out.
        assertEquals(List.of("1.0", "2.0"),
                itf.getSharedLibraryStateHolders("lib").stream().map(SharedLibrary::getVersion).toList());
        assertEquals("/lib-2.0", itf.getSharedLibraryStateHolder("lib", "2.0").getPath());
        // The name "other" is held, but not with version "2.0", so the lookup by name and then
        // version gives null.
        assertNull(itf.getSharedLibraryStateHolder("other", "2.0"));
        assertEquals("/lib-1.0", itf.deleteSharedLibraryStateHolder("lib", "1.0").getPath());
        // Removing lib 1.0 leaves lib 2.0 and other 1.0.
        assertEquals(2, itf.getSharedLibraryStateHolders().size());
    }

    @Test
    public void serviceAssemblies() throws Exception {
        final SystemStateServiceFcItf itf = this.bind();
        itf.createServiceAssemblyStateHolder("sa", "/sa.zip");
        itf.updateServiceAssemblyState("sa", "Started");
        assertEquals("Started", itf.getServiceAssemblyStateHolder("sa").getState());
        assertEquals(1, itf.getServiceAssemblyStateHolders().size());
        assertEquals("/sa.zip", itf.deleteServiceAssemblyStateHolder("sa").getPath());
        assertTrue(itf.getServiceAssemblyStateHolders().isEmpty());
    }

    @Test
    public void stateReadBackAfterRestart() throws Exception {
        final SystemStateServiceFcItf itf = this.bind();
        itf.createComponentStateHolder("comp", "SE");
        itf.updateComponentInstallationState("comp", "Installed");
        itf.createSharedLibraryStateHolder("lib", "1.0", "/lib");
        itf.createServiceAssemblyStateHolder("sa", "/sa");
        // The new service sees these holders only because each create and update above wrote the
        // file.
        final SystemStateServiceFcItf restarted = this.bind();
        assertTrue(restarted.isComponentInstalled("comp"));
        assertEquals("/lib", restarted.getSharedLibraryStateHolder("lib", "1.0").getPath());
        assertEquals("/sa", restarted.getServiceAssemblyStateHolder("sa").getPath());
    }

    @Test
    public void holderAndStateFileErrors() throws Exception {
        final SystemStateServiceFcItf itf = this.bind();
        itf.createComponentStateHolder("comp", "SE");
        // A second create with a name already held fails whatever the type, and the message names
        // the component.
        assertTrue(assertThrows(SystemStateException.class, () -> itf.createComponentStateHolder("comp", "BC"))
                .getMessage().contains("comp"));
        // Updating or deleting a holder that isn't held throws instead of doing nothing.
        assertThrows(SystemStateException.class, () -> itf.updateServiceAssemblyState("sa", "Started"));
        assertThrows(SystemStateException.class, () -> itf.deleteSharedLibraryStateHolder("lib", "1.0"));
        // Non-XML content makes the constructor's unmarshal fail, which it rethrows as
        // SystemStateException.
        Files.writeString(this.stateFile().toPath(), "not a system state");
        assertThrows(SystemStateException.class, this::bind);
    }

    @Test
    public void binding() throws Exception {
        final SystemStateServiceFcItf unbound = new SystemStateServiceFcItf();
        // An unbound wrapper throws NullPointerException with a message saying it is not bound.
        assertTrue(assertThrows(NullPointerException.class, unbound::getComponentStateHolders).getMessage()
                .contains("not bound"));
        // The wrapper rejects an object that isn't a SystemStateService with ClassCastException.
        assertThrows(ClassCastException.class, () -> unbound.setFcItfImpl("not a service"));
        final SystemStateService service = new SystemStateServiceImpl(this.stateFile());
        // A Fractal Component proxy whose every method returns null serves as the wrapper's owner.
        final Component owner = (Component) Proxy.newProxyInstance(this.getClass().getClassLoader(),
                new Class<?>[] { Component.class }, (proxy, method, args) -> null);
        // This binds through the constructor instead of setFcItfImpl.
        final SystemStateServiceFcItf itf = new SystemStateServiceFcItf(owner, "service", null, false, service);
        assertSame(service, itf.getFcItfImpl());
        itf.createComponentStateHolder("comp", "SE");
        // The holder created through the wrapper shows up on the service itself, so calls are
        // forwarded to that same object.
        assertEquals("SE", service.getComponentStateHolder("comp").getType());
    }
}
