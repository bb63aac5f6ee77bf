package com.umeng.xp.controller;

/**
 * Stand-in for the "other products" ad service's data source: holds nothing.
 */
public class ExchangeDataService {
}
