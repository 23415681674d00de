/*
 * Declares an empty abstract class that has no members and cannot be instantiated.
 */
package com.selrovia.writenow.legacy.migration;

public abstract class LegacyMigration {
}
