/*
 * A SqlSessionTemplate whose constructor records the newest instance in a static field, so static
 * helpers can reach it through getDAO. The selectList overrides only delegate to the superclass;
 * they return raw lists, which callers cast to lists of maps or strings.
 */
package org.bi.webbace.util.mybatis;

import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * 平台库访问对象：Spring 管理的 SqlSessionTemplate，参与 Spring 事务。
 * 由 Spring 配置按构造参数 SqlSessionFactory 创建，创建的实例同时保存在静态变量中，
 * 供拿不到注入对象的静态工具类使用。
 */
@SuppressWarnings("unchecked")
public class MybatisDao extends SqlSessionTemplate {

	/** Spring 创建的实例 */
	private static volatile MybatisDao instance;

	public MybatisDao(SqlSessionFactory sqlSessionFactory) {
		super(sqlSessionFactory);
		// Because the instance is published in the constructor, a second instance replaces the
		// first; volatile makes the write visible to other threads.
		instance = this;
	}

	/**
	 * 取 Spring 创建的实例（Spring 启动前为 null）
	 */
	public static MybatisDao getDAO() {
		return instance;
	}

	/**
	 * 查询列表（返回原始 List，调用方可直接强转为所需的泛型列表）
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List selectList(String statement) {
		return super.selectList(statement);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List selectList(String statement, Object parameter) {
		return super.selectList(statement, parameter);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List selectList(String statement, Object parameter, RowBounds rowBounds) {
		return super.selectList(statement, parameter, rowBounds);
	}
}
