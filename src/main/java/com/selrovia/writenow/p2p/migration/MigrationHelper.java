/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.selrovia.writenow.p2p.migration;

/**
 * Being abstract, it cannot be instantiated directly, only subclassed.
 */
public abstract class MigrationHelper {
}
