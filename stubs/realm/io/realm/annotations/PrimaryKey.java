/*
 * Stand-in for Realm's @PrimaryKey (Realm has no build that loads on a desktop JVM): marks the
 * field whose value identifies an object's row.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
