/*
 * Stand-in for Realm's RealmObject (Realm has no build that loads on a desktop JVM): the base of
 * stored classes, whose fields are written to the Realm file.
 */
package io.realm;

import java.io.Serializable;

/**
 * Has none of the methods of Realm's RealmObject, such as isValid().
 */
public abstract class RealmObject implements Serializable {
}
