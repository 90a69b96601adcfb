package com.synolor.gegw.aoi.parser;

/** 抽象消息包解析器 */
public abstract class AbstractMessageParser
{
}
