/*
 * Rate types expose their name through this single-method interface.
 */
package com.calrabex.selfcare.models;

public interface BaseRate {

    String getName();
}
