/*
 * Adds nothing to BaseFactory, so it shares that class's single static id counter.
 */
package com.synolor.gegw.aoi.protocol.factory;

public class QNumFactory extends BaseFactory {

}
