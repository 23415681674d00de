/*
 * Declares an empty abstract helper type with no members.
 */
package com.selrovia.writenow.legacy.migration;

public abstract class LegacyMigrationHelper { }
