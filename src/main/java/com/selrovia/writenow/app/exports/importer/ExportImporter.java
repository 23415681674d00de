/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.selrovia.writenow.app.exports.importer;

public abstract class ExportImporter {

}
