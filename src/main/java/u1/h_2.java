package u1;

import b1.q_2;

public final class h_2 implements g_2 {
   private final Object a;
   private final q_2 b;
   private final q_2 c;
   private final q_2 d;

   /**
    * Getters do not follow argument order: second is returned by d() and third by c(); value comes
    * from b().
    */
   public h_2(Object value, q_2 first, q_2 second, q_2 third) {
      super();
      this.a = value;
      this.b = first;
      this.c = second;
      this.d = third;
   }

   @Override
   public q_2 a() {
      return this.b;
   }

   @Override
   public Object b() {
      return this.a;
   }

   @Override
   public q_2 c() {
      return this.d;
   }

   @Override
   public q_2 d() {
      return this.c;
   }
}
