package kd.pmgt.pmim.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 投资管理列表插件基类
 */
public abstract class AbstractPmimListPlugin extends AbstractListPlugin {
}
