package lorvitra.bars;

//
//  Goodness Measure
//
//  Tracks the last good scan positions while stepping away from an edge
//  (downwards in position when not increasing, upwards when increasing).
//  get() returns the furthest position still supported by consecutive
//  good scans.
//
class Goodness {
   
   private int n1, n2, n3;
   private boolean increasing;
   
   /**
    * Seeded with three positions just short of n so the first step n makes a consecutive run.
    */
   Goodness(int n, boolean increasing) {
      if (increasing) {
         n1 = n - 3;
         n2 = n - 2;
         n3 = n - 1;
      } else {
         n1 = n + 3;
         n2 = n + 2;
         n3 = n + 1;
      }
      this.increasing = increasing;
   }

   void addTo(int n4) {
      if (increasing) {
         // n1 and n2 move on only if the new point or the previous one extends a consecutive run.
         if (n4 == n3 + 1 || n3 == n2 + 1) {
            n1 = n2;
            n2 = n3;
         }
         n3 = n4;
      } else {
         if (n4 == n3 - 1 || n3 == n2 - 1) {
            n1 = n2;
            n2 = n3;
         }
         n3 = n4;
      }
   }
   
   int get() {
   	  if (increasing) {
   	  	 // Returns n3 only when it directly follows n2; a single stray good scan after a gap is
   	  	 // not counted.
   	  	 if (n3 == n2+1) return n3;
   	  	 else return n2;
   	  } else {
         if (n3 == n2-1) return n3;
         else return n2;
   	  }
   }
}
