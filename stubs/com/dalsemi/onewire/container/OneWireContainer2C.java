// Stand-in for a 1-Wire digital potentiometer, a device: it holds its wiper position and prints
// each one set, the visible stand-in for the light.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

public class OneWireContainer2C {

   String address;
   int wiperPosition = 255;

   public OneWireContainer2C(DSPortAdapter adapter, String address) {
      this.address = address;
   }

   public synchronized int getWiperPosition() {
      return wiperPosition;
   }

   public synchronized void setWiperPosition(int position) {
      wiperPosition = position;
      System.out.println(address + " wiper " + position);
   }
}
