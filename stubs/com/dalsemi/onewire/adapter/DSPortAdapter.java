// Stand-in for the board's 1-Wire port adapter, a device no registry serves; nothing calls a
// member of it.
package com.dalsemi.onewire.adapter;

public class DSPortAdapter {
}
