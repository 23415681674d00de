/*
 * Serializable base that holds one shared Separator built from a single space.
 */
package app.constants;

import java.io.Serializable;

import app.text.Separator;

public abstract class BaseConstants implements Serializable {

    public static final Separator SEPARATOR = new Separator(" ");

}
