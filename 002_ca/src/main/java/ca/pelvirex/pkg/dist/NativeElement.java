package ca.pelvirex.pkg.dist;

import org.apache.tools.ant.types.FileSet;

/**
 * A fileset of native libraries for one os and arch.
 */
public class NativeElement extends FileSet {

    private String os;

    private String arch;

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getArch() {
        return arch;
    }
}
