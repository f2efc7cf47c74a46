/*
 * An empty final class that declares no fields or methods.
 */
package com.evtaria.rest;

public final class RestHelper {

}
