/*
 * Adds no members; only tags Builder[T] as a covariant CloudBuilder type.
 */
package com.avast

import com.avast.syringe.config.perspective.Builder

trait CloudBuilder[+T] extends Builder[T]
