/*
 * Two mutable static strings that stay null until something assigns them.
 */
package com.cc.chiChaoKeJi.main.autoUpdate;

/**
 * 自动更新相关常量，由CrashApplication从资源读入
 */
public class UpdateConstant {
    public static String UpdateCode;
    public static String UpdateFilename;
}
