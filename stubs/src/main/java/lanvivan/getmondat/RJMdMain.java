// Stand-in for the export tool that the SVP serves (lanvivan.getmondat.RJMdMain in JSanExport.jar):
// it only shows what the loader started it with.
package lanvivan.getmondat;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public class RJMdMain {

    public static void main(String[] args) {

        Iterator names = new TreeSet(System.getProperties().keySet()).iterator();
        while (names.hasNext()) {
            String name = (String)names.next();
            if (name.startsWith("md.")) {
                System.out.println(name + "=" + System.getProperty(name));
            }
        }

        String[] jars = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < jars.length; i++) {
            System.out.println("class path: " + jars[i]);
        }

        System.exit(0);
    }

}
