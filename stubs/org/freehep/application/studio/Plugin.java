/*
 * Plain stand-in for the host's class of this name: the base of a plug-in, handed the studio
 * before its init() is called.
 */
package org.freehep.application.studio;

public abstract class Plugin {

    private Studio application;

    void setApplication(Studio application) {
        this.application = application;
    }

    public Studio getApplication() {
        return application;
    }

    protected abstract void init();
}
