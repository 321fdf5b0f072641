package com.github.orangegangsters.lollipin.lib.d;

/**
 * Stand-in for the PIN-lock library's configuration (see d): it keeps the logo and the flag it is
 * given.
 */
public class a_2 {
    private int logo;
    private boolean flag;

    /** Sets the lock screen's logo. */
    public void a(int logo) {
        this.logo = logo;
    }

    /** Sets the lock's flag. */
    public void a(boolean flag) {
        this.flag = flag;
    }

    public int getLogo() {
        return logo;
    }

    public boolean getFlag() {
        return flag;
    }
}
