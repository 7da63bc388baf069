/*
 * Empty marker type with no fields or methods; its class alone identifies the event.
 */
package com.ixdavex.mobilingua.events;

public class DataSyncCompletedEvent {}
