package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checkpoint record of each uploaded file, one row a file name, in an embedded H2 database.
 */
public class CheckPointUtils {

	// Status of the file, "none" when it has no row
	public static String getStatus(String fileName) {
		try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement("SELECT status FROM checkpoint WHERE file_name = ?")) {
			stmt.setString(1, fileName);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : "none";
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void insert(String date, String fileName, String filePath, long fileSize, String s3Path, long uploadedSize, String status, String project, String process) {
		execute("INSERT INTO checkpoint VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", date, fileName, filePath, fileSize, s3Path, uploadedSize, status, project, process);
	}

	public static void updateStatus(String fileName, String status) {
		execute("UPDATE checkpoint SET status = ? WHERE file_name = ?", status, fileName);
	}

	public static void updateFileSize(String fileName, long fileSize) {
		execute("UPDATE checkpoint SET file_size = ? WHERE file_name = ?", fileSize, fileName);
	}

	// Run one statement with its values as parameters
	private static void execute(String sql, Object... values) {
		try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// Open the database set by "checkpoint.url", creating the table when missing
	private static Connection connect() throws SQLException {
		Connection conn = DriverManager.getConnection(System.getProperty("checkpoint.url", "jdbc:h2:./checkpoint"));
		conn.createStatement().execute("CREATE TABLE IF NOT EXISTS checkpoint (upload_date VARCHAR, file_name VARCHAR PRIMARY KEY, file_path VARCHAR, file_size BIGINT, s3_path VARCHAR, uploaded_size BIGINT, status VARCHAR, project VARCHAR, process VARCHAR)");
		return conn;
	}
}
