package com.obvalin.model;

/**
 * What a server-defined side menu item does; {@link SideMenuItem} holds it and reads none of its
 * values.
 */
public class Functionalize {
}
