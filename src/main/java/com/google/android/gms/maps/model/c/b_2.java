/*
 * Turns an IBinder into a b_2, preferring the same-process object and otherwise wrapping the
 * binder in a proxy.
 */
package com.google.android.gms.maps.model.c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface b_2 extends IInterface {
  abstract class a_2 extends Binder implements b_2 {
    /**
     * A null binder gives null.
     */
    public static b_2 zzdu(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
      // Falls back to a_3 when no local object implementing b_2 answers to the descriptor.
      return (iInterface != null && iInterface instanceof b_2) ? (b_2)iInterface : new b_2.a_2.a_3(binder);
    }
    
    private static class a_3 implements b_2 {
      private IBinder a;
      
      a_3(IBinder binder) {
        this.a = binder;
      }
      
      @Override
      public IBinder asBinder() {
        return this.a;
      }
    }
  }
}
