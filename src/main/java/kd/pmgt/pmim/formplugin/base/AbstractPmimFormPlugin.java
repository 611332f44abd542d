package kd.pmgt.pmim.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 投资管理动态表单插件基类
 */
public abstract class AbstractPmimFormPlugin extends AbstractFormPlugin {
}
