// Stand-in for the vivo push SDK (no registry serves it).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
