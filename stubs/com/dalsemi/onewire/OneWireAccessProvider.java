// Stand-in for the 1-Wire library's adapter provider, which no registry serves: it hands out the
// stand-in adapter, so the server runs without the board.
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

public class OneWireAccessProvider {

   public static DSPortAdapter getDefaultAdapter() {
      return new DSPortAdapter();
   }
}
