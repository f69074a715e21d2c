/*
 * Base class for modules that use the platform database: Spring injects the shared MybatisDao into
 * each subclass bean, and each instance gets a logger named after its concrete class.
 */
package org.bi.webbace.util.mybatis;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务模块基类：提供平台库访问对象和日志
 */
public abstract class BaseModule {

	protected Logger logger = LogManager.getLogger(this.getClass());

	/** 平台库访问对象（Spring 注入） */
	@Autowired
	private MybatisDao dao;

	public MybatisDao getDAO() {
		return dao;
	}
}
