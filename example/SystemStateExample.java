import java.io.File;

import org.ow2.petals.microkernel.api.system.SystemStateServiceFcItf;
import org.ow2.petals.microkernel.system.SystemStateServiceImpl;
import org.ow2.petals.systemstate.generated.Component;

/**
 * Plays the runtime's part: binds the system-state interface to the service on a state file, then records a
 * component through it.
 */
public class SystemStateExample {

    /**
     * Records the named component as installed, and prints every component state holder.
     * 
     * @param args the state file, the component name and the component type
     * @throws Exception when the service fails
     */
    public static void main(final String[] args) throws Exception {
        // The interface forwards nothing until an implementation is set; the test shows an unbound
        // call throwing NullPointerException.
        final SystemStateServiceFcItf itf = new SystemStateServiceFcItf();
        itf.setFcItfImpl(new SystemStateServiceImpl(new File(args[0])));
        // Throws SystemStateException when the name is already held, so a second run on the same
        // state file fails here.
        itf.createComponentStateHolder(args[1], args[2]);
        itf.updateComponentInstallationState(args[1], "Installed");
        for (final Component component : itf.getComponentStateHolders()) {
            System.out.println(component.getName() + " " + component.getType() + " " + component.getInstallationState());
        }
    }
}
