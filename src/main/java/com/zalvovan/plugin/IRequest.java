package com.zalvovan.plugin;

/**
 * A plug-in that only makes requests of its own (profile).
 */
public interface IRequest extends IPlugin {
}
