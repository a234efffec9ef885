/*
 * Uploads every file under a local folder, or a single given file, to the "sample-dw" bucket and
 * records each upload's progress through CheckPointUtils. The constructor does all the work: it
 * builds the client, then drains a work list in which directories are expanded into their children
 * and files are uploaded one at a time. Each file gets a checkpoint record before upload, then a
 * status of "SU" or "TE" afterwards.
 */
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

import utils.CheckPointUtils;

public class S3_dim_uploader {
	
	private TransferManager s3;
	private String dateFilter;

	public S3_dim_uploader (String folder) throws IOException, InterruptedException {
		// Initialize s3 credentials
		AmazonS3Client	s3Client = new AmazonS3Client(new PropertiesCredentials(S3_dim_uploader.class.getResourceAsStream("AwsCredentials.properties")));
		// Endpoint other than AWS, e.g. the S3 stand-in
		if (System.getProperty("s3.endpoint") != null)
			s3Client.setEndpoint(System.getProperty("s3.endpoint"));
		s3 = new TransferManager(s3Client);
		
		// Get current date
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		// Computed once, so every record inserted in one run carries the same day.
		String datetime = dateFormat.format(cal.getTime());
		
		// Get file list
		ArrayList<File> fileList = new ArrayList<File>();
		File inputFolder = new File(folder);
		
		// Initialize filelist
		if (inputFolder.isDirectory())
			fileList.addAll(Arrays.asList(inputFolder.listFiles()));
		else
			fileList.add(inputFolder);
		// Calculate in S3 bucket name
		String bucketName = "sample-dw";
		
		// The list works as a queue: the head is handled and removed, and directory children are
		// appended, so the tree is walked breadth-first until nothing is left.
		while (!fileList.isEmpty()) {
			// Get first file
			File file = fileList.get(0);
			if (file.isFile())
			{
				// The key keeps the path as given, e.g. folder "incoming/" and file "a.csv" give
				// key "incoming/a.csv".
				String key = file.getPath();
				// Add to checkpoint if value no exist
				if (CheckPointUtils.getStatus(file.getName()).equalsIgnoreCase("none"))
				{
					// Records are looked up by bare file name, so same-named files in different
					// subfolders share one record.
					CheckPointUtils.insert(datetime, file.getName(), file.getAbsolutePath(), file.length(), bucketName+"/"+key, 0L, "Ready", "dim_management", "S3_dim_uploader");
				}
				
				System.out.println("Uploading file: " + file.getPath() + " - Size: " +file.length());
				// Perform upload
				Upload upload = s3.upload(new PutObjectRequest(bucketName, key, file));
				try {
					// Wait for complete
					upload.waitForCompletion();

					System.out.println("Upload completed: " + file.getName());
					CheckPointUtils.updateStatus(file.getName(), "SU"); // Update file was success upload
					CheckPointUtils.updateFileSize(file.getName(), file.length());
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					System.out.println("Upload error: " + file.getName());
					CheckPointUtils.updateStatus(file.getName(), "TE"); // Update file was upload fails.
					CheckPointUtils.updateFileSize(file.getName(), file.length());
				}
				catch (AmazonClientException amazonClientException )
				{
					System.out.println("Unable to upload file, upload was aborted.");
					amazonClientException.printStackTrace();
					CheckPointUtils.updateStatus(file.getName(), "TE"); // Update file was upload fails.
				}
				System.out.println();
				fileList.remove(0);
				
			}
			else
			{
				System.out.println("Listing and add files on: " + file.getPath());
				// A folder that can't be listed adds nothing
				fileList.addAll(Arrays.asList(Objects.requireNonNullElse(file.listFiles(), new File[0])));
				// The directory itself is removed only after its children are queued.
				fileList.remove(0);
			}

		}
		System.out.println("Done.");
		// The JVM ends here, so main never regains control after the constructor.
		System.exit(1);
	}

	public static void main(String[] args) throws IOException, InterruptedException {

		// Only the first argument is used; any others are ignored.
		if (!(args.length < 1)) {
			String folder = args[0];
			new S3_dim_uploader(folder);
		} else {
			System.out.println("Usage: S3_dim_uploader [source-folder]");
			System.out.println("Usage: S3_dim_uploader incoming/");
		}
	}

}
