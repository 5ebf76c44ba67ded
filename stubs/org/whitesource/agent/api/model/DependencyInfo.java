// Stand-in for the scanning agent's DependencyInfo (outside API that no registry serves): a dependency's file and sha1.
package org.whitesource.agent.api.model;

public class DependencyInfo {
    private final String systemPath;
    private final String sha1;

    public DependencyInfo(String systemPath, String sha1) {
        this.systemPath = systemPath;
        this.sha1 = sha1;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public String getSha1() {
        return sha1;
    }
}
