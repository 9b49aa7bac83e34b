/*
 * Self-typed parameter exposing a value and merging with another of its kind.
 */
package com.zaldevik.bl.beans.service;

public interface ServiceParameter<ThisType extends ServiceParameter<ThisType, T>, T> {

    T value();

    ThisType combine(ThisType serviceParameter);

}
