/*
 * Holds one value and three Function3 objects, all fixed at construction and exposed through the
 * i_2 getters.
 */
package u1;

import kotlin.jvm.functions.Function3;

public final class h_2 implements g_2 {
   private final Object a;
   private final Function3 b;
   private final Function3 c;
   private final Function3 d;

   public h_2(Object value, Function3 first, Function3 second, Function3 third) {
      super();
      this.a = value;
      this.b = first;
      this.c = second;
      this.d = third;
   }

   @Override
   public Function3 a() {
      return this.b;
   }

   @Override
   public Object b() {
      return this.a;
   }

   /**
    * c() returns the third constructor function and d() returns the second, so the getter order
    * differs from the argument order.
    */
   @Override
   public Function3 c() {
      return this.d;
   }

   @Override
   public Function3 d() {
      return this.c;
   }
}
