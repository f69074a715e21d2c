package org.bi.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.sql.DataSource;

import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Starts the program's one Spring configuration, as web.xml hands it to the DispatcherServlet,
 * against the metadata database: a bean that can't be wired fails the context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public class SpringContextTest {

	@Autowired
	private WebApplicationContext context;

	@Test
	public void contextWiresControllersAndReachesTheDatabase() {
		RequestMappingHandlerMapping mapping = context.getBean(RequestMappingHandlerMapping.class);
		assertTrue(mapping.getHandlerMethods().size() > 0);
		// the schema applied at start is there
		DataSource dataSource = context.getBean(DataSource.class);
		assertEquals(Boolean.TRUE, new JdbcTemplate(dataSource).queryForObject(
				"select to_regclass('company_info') is not null", Boolean.class));
		// the DAO the modules get is the Spring-managed one
		assertSame(context.getBean(MybatisDao.class), MybatisDao.getDAO());
	}
}
