/*
 * Stand-in for the SQL Server 2000 JDBC driver and the SQL Server behind it, neither of which can be
 * had here. It connects to no host: the database that databaseName= names is kept in memory in H2
 * (MODE=MSSQLServer), made from bingo.sql on first use, and each prepareCall batch is run as SQL
 * Server runs T-SQL, as far as BingoDB's batches need. Only the members BingoDB calls are written.
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class SQLServerDriver implements Driver
{
	private static final Pattern DATABASE = Pattern.compile("databaseName=(\\w+)");
	private static final Pattern DECLARE = Pattern.compile("(?is)declare\\s+(@\\w+)\\s+(.+)");
	private static final Pattern ASSIGN = Pattern.compile("(?is)select\\s+(@\\w+)\\s*=\\s*(.+)");

	// H2 URLs of the databases made so far; also the lock that runs one batch at a time.
	private static final Set<String> made = new HashSet<String>();

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith("jdbc:microsoft:sqlserver:");
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		Matcher m = DATABASE.matcher(url);
		final String h2 = "jdbc:h2:mem:" + (m.find() ? m.group(1) : "master") + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
		synchronized (made) {
			if (!made.contains(h2)) {
				try (Connection c = DriverManager.getConnection(h2)) {
					c.createStatement().execute("RUNSCRIPT FROM 'classpath:/bingo.sql'");
				}
				made.add(h2);
			}
		}
		final boolean[] closed = { false };
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("prepareCall"))
							return new Batch(h2, (String) args[0]).statement();
						if (method.getName().equals("close")) {
							closed[0] = true;
							return null;
						}
						if (method.getName().equals("isClosed"))
							return closed[0];
						throw new SQLFeatureNotSupportedException(method.getName());
					}
				});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 2;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

	/**
	 * One prepareCall: the T-SQL batch split into statements at ';' and line ends, the ? values
	 * set on it, and after execute the results in order, each an update count or a result set.
	 */
	private static class Batch implements InvocationHandler
	{
		private final String h2;
		private final List<String> statements = new ArrayList<String>();
		// Number of the batch's first ? in each statement, so ? values are taken in order.
		private final List<Integer> firstParameter = new ArrayList<Integer>();
		private final Map<Integer, Object> parameters = new HashMap<Integer, Object>();
		private final List<Object> results = new ArrayList<Object>();
		private int current = 0;
		private int rowCount = 0;
		private boolean nocount = false;
		private Connection con = null;

		Batch(String h2, String sql)
		{
			this.h2 = h2;
			int next = 1;
			for (String statement : sql.split("[;\n]")) {
				statement = statement.trim();
				if (statement.length() > 0) {
					statements.add(statement);
					firstParameter.add(next);
					next += statement.replaceAll("[^?]", "").length();
				}
			}
		}

		CallableStatement statement()
		{
			return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
					new Class[] { CallableStatement.class }, this);
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String name = method.getName();
			if (name.equals("setString") || name.equals("setInt")) {
				parameters.put((Integer) args[0], args[1]);
				return null;
			}
			if (name.equals("execute")) {
				run();
				return results.size() > 0 && results.get(0) instanceof ResultSet;
			}
			Object result = current < results.size() ? results.get(current) : null;
			if (name.equals("getResultSet"))
				return result instanceof ResultSet ? result : null;
			if (name.equals("getUpdateCount"))
				return result instanceof Integer ? result : -1;
			if (name.equals("getMoreResults")) {
				current++;
				return current < results.size() && results.get(current) instanceof ResultSet;
			}
			throw new SQLFeatureNotSupportedException(name);
		}

		/**
		 * Runs the whole batch on a connection of its own, so @variables live for one batch as in
		 * SQL Server. An error ends the batch and is thrown.
		 */
		private void run() throws SQLException
		{
			results.clear();
			current = 0;
			synchronized (made) {
				try (Connection h2con = DriverManager.getConnection(h2)) {
					con = h2con;
					for (int i = 0; i < statements.size();)
						i = step(i, true);
				}
			}
		}

		/**
		 * Runs statement i, or only passes over it when run is false. IF governs the next statement
		 * or BEGIN ... END block. Returns the index of the statement after it.
		 */
		private int step(int i, boolean run) throws SQLException
		{
			String statement = statements.get(i);
			if (statement.toLowerCase().startsWith("if ")) {
				if (run) {
					ResultSet condition = prepare("SELECT " + statement.substring(3), i).executeQuery();
					run = condition.next() && condition.getBoolean(1);
				}
				return step(i + 1, run);
			}
			if (statement.equalsIgnoreCase("begin")) {
				for (i++; !statements.get(i).equalsIgnoreCase("end");)
					i = step(i, run);
				return i + 1;
			}
			if (run)
				execute(statement, i);
			return i + 1;
		}

		private void execute(String statement, int i) throws SQLException
		{
			String lower = statement.toLowerCase();
			if (lower.startsWith("set nocount ")) {
				nocount = lower.endsWith("on");
				return;
			}
			Matcher declare = DECLARE.matcher(statement);
			if (declare.matches())
				statement = "SET " + declare.group(1) + " = CAST(NULL AS " + declare.group(2) + ")";
			// SELECT @v = expr assigns from each row, so the last row's value stays; it returns nothing.
			Matcher assign = ASSIGN.matcher(statement);
			if (assign.matches())
				statement = "SELECT " + assign.group(1) + " := " + assign.group(2);
			statement = statement.replaceAll("(?i)@@IDENTITY", "SCOPE_IDENTITY()")
					.replaceAll("(?i)@@ROWCOUNT", Integer.toString(rowCount));
			PreparedStatement h2stmt = prepare(statement, i);
			if (h2stmt.execute()) {
				CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
				rows.populate(h2stmt.getResultSet());
				rowCount = rows.size();
				if (!assign.matches())
					results.add(rows);
			}
			else {
				rowCount = h2stmt.getUpdateCount();
				if (!nocount && lower.matches("(?s)(insert|update|delete)\\s.*"))
					results.add(rowCount);
			}
		}

		private PreparedStatement prepare(String sql, int i) throws SQLException
		{
			PreparedStatement h2stmt = con.prepareStatement(sql);
			int count = sql.replaceAll("[^?]", "").length();
			for (int p = 0; p < count; p++)
				h2stmt.setObject(p + 1, parameters.get(firstParameter.get(i) + p));
			return h2stmt;
		}
	}
}
