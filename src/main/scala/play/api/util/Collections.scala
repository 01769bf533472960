package play.api.util

import scala.collection._

object Collections {

  class GroupByOrderedImplicit[A](t: Traversable[A]) {
    /**
      * Like 'group by', but lists are ordered with respect to the original order.
      */
    def groupByOrdered[K](f: A => K): mutable.LinkedHashMap[K, mutable.LinkedHashSet[A]] = {
      // LinkedHashMap keeps keys in first-seen order, e.g. List(1,2,3,4) by _ % 2 gives 1 ->
      // {1,3}, then 0 -> {2,4}.
      val map = mutable.LinkedHashMap[K, mutable.LinkedHashSet[A]]()
      for (i <- t) {
        val key = f(i)
        // Values are sets, so equal elements under one key collapse into one.
        map(key) = map.lift(key).getOrElse(mutable.LinkedHashSet[A]()) + i
      }
      map
    }
  }

  implicit def traversableToGroupByOrderedImplicit[A](t: Traversable[A]): GroupByOrderedImplicit[A] =
    new GroupByOrderedImplicit[A](t)

}
