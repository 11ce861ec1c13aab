/*
 * Stores files as objects in an S3-compatible bucket, optionally gzip-compressed under the path
 * with ".gz" appended. save buffers input in memory up to the configured maximum. If the stream
 * ends first, it makes one putObject call, gzipping the whole buffer first when asked. Otherwise
 * it passes the buffered bytes and the rest of the stream to a multipart upload that cuts parts of
 * the configured size. getStream and delete add the same suffix, so callers must pass the
 * compression flag they saved with, and every operation builds a fresh client from the config
 * through s3().
 */
package framework.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileStorageS3 implements FileStorage {
	
	// 读取缓冲区大小 1M
	private static final int BUFFER_SIZE = 1 * 1024 * 1024;
	
	/**
	 * Source of the endpoint, region, credentials, bucket, memory limit and part size; it is read
	 * again on every call rather than cached.
	 */
	private S3Config config;
	
	public FileStorageS3(S3Config config) {
		this.config = config;
	}
	
	protected String getBucket() {
		return this.config.getBucket();
	}
	
	@Override
	public String[] compressionPathStarts() {
		return this.config.getCompressPathStarts();
	}
	
	/**
	 * Builds a new client on each call, with chunked encoding disabled and path-style access taken
	 * from the config.
	 */
	protected AmazonS3 s3() {
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(config.getEndPoint(), config.getRegion());
		AWSCredentials awsCredentials = new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
		AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
		return AmazonS3Client.builder()
			.withEndpointConfiguration(endpointConfiguration)
			.withClientConfiguration(clientConfiguration)
			.withCredentials(awsCredentialsProvider)
			.disableChunkedEncoding()
			.withPathStyleAccessEnabled(config.getPathStyle())
			.build();
	}

	@Override
	public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
		if (compression) {
			filePath += ".gz";
		}
		// Example: with a 10MB limit and full 1MB reads, the switch to multipart happens after the
		// 11th read, with 11MB already buffered; reads may return fewer bytes, so the count is by
		// bytes, not reads.
		int maxMemory = this.config.getSaveMemoryMax();
		byte[] byteBuffer = new byte[BUFFER_SIZE];
		
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE)) {
			int byteRead;
			int totalSize = 0;
			while ((byteRead = inputStream.read(byteBuffer)) != -1) {
				byteArrayOutputStream.write(byteBuffer, 0, byteRead);
				totalSize += byteRead;
				
				if (totalSize > maxMemory) {
					if (compression) {
						// Hands over a copy of everything read so far; the stream is left just
						// after those bytes, so the multipart method continues from there.
						return this.multipartPutCompression(byteArrayOutputStream.toByteArray(), inputStream, filePath);
					} else {
						return this.multipartPut(byteArrayOutputStream.toByteArray(), inputStream, filePath);
					}
				}
			}
			
			byte[] data = byteArrayOutputStream.toByteArray();
			
			// 没有超过上限不用分段上传
			if (compression) {
				// data already holds its own copy from toByteArray, so the same stream can be
				// reset and reused to collect the gzip output.
				byteArrayOutputStream.reset();
				try (GZIPOutputStream gos = new GZIPOutputStream(byteArrayOutputStream)) {
					gos.write(data);
					gos.finish();
					// Taken after finish so the gzip trailer is included; closing the stream
					// afterwards adds nothing.
					data = byteArrayOutputStream.toByteArray();
				}
			}
			
			try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
				ObjectMetadata metadata = new ObjectMetadata();
				// The exact length is supplied because the content comes from a stream; the return
				// value here is the stored, possibly compressed, size.
				metadata.setContentLength(data.length);
				this.s3().putObject(getBucket(), filePath, bais, metadata);
				return data.length;
			}
		}
	}

	@Override
	public InputStream getStream(String filePath, boolean compression) throws IOException {
		InputStream inputStream = null;
		if (compression) {
			filePath += ".gz";
		}
		try {
			S3Object object = s3().getObject(getBucket(), filePath);
			inputStream = object.getObjectContent();
		} catch (AmazonS3Exception ex) {
			// A 404 becomes FileNotFoundException so callers can tell a missing object from other
			// S3 errors, which are wrapped in a plain IOException.
			if (ex.getStatusCode() == 404) {
				throw new FileNotFoundException("File not found (" + ex.getMessage() + ")");
			}
			throw new IOException("File not found", ex);
		}
		
		if (compression) {
			// GZIPInputStream reads the gzip header when constructed, so an object that is not
			// gzip fails here with an IOException.
			inputStream = new GZIPInputStream(inputStream);
		}
		
		return inputStream;
	}

	@Override
	public void delete(String filePath, boolean compression) throws IOException {
		if (compression) {
			filePath += ".gz";
		}
		s3().deleteObject(getBucket(), filePath);
	}
	
	/** 分段上传文件 */
	private long multipartPut(byte[] data, InputStream dataInput, String filePath) throws IOException {
		// The upload is initiated before the part size is checked, so a too-small part size still
		// goes through the catch block and aborts the upload.
		AmazonS3 s3 = this.s3();
		String bucket = this.getBucket();
		// 初始化分段上传
		InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, filePath);
		InitiateMultipartUploadResult initResponse = s3.initiateMultipartUpload(initRequest);
		
		List<PartETag> partETags = new ArrayList<>();
		int partNumber = 1;
		long totalRead = 0;
		
		try {
			// 分段大小，至少 5MB
			final int partSize = this.config.getPartSize();
			if (partSize < 1024 * 1024 * 5) {
				throw new IOException("config sys.s3.partSize must than 5MB");
			}
			// The first part can be larger than partSize: with partSize 5MB and 11MB already
			// buffered, the inner loop is skipped and an 11MB part goes first, then 5MB parts,
			// then the remainder.
			try (ByteArrayOutputStream partDataBuffer = new ByteArrayOutputStream(Math.max(partSize, data.length))) {
				boolean end = false;
				// 读取输入流并上传分段
				totalRead += data.length;
				partDataBuffer.write(data);
				
				byte[] buffer = new byte[partSize];
				while (!end) {
					while (partDataBuffer.size() < partSize) {
						// Reads only what is missing, so every part after the first is exactly
						// partSize except the last.
						int lenToRead = partSize - partDataBuffer.size();
						int nRead = dataInput.read(buffer, 0, lenToRead);
						if (nRead == -1) {
						     end = true; // 数据读完
						     break;
						 }
						partDataBuffer.write(buffer, 0, nRead);
						totalRead += nRead;
					}
					
					// 上传
					byte[] partData = partDataBuffer.toByteArray();
					// When the input ends exactly on a part boundary, the last pass finds an empty
					// buffer and uploads nothing; part numbers stay consecutive from 1.
					if (partData.length > 0) {
						try (ByteArrayInputStream partStream = new ByteArrayInputStream(partData)) {
							UploadPartRequest uploadRequest = new UploadPartRequest()
									.withBucketName(bucket)
									.withKey(filePath)
									.withUploadId(initResponse.getUploadId())
									.withPartNumber(partNumber++)
									.withPartSize(partData.length)
									.withInputStream(partStream);
							
							UploadPartResult uploadResult = s3.uploadPart(uploadRequest);
							partETags.add(uploadResult.getPartETag());
						}
					}
					
					// 清空缓冲区
					partDataBuffer.reset();
				}
			}
		
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
					bucket, 
					filePath, 
					initResponse.getUploadId(), 
					partETags);
			
			s3.completeMultipartUpload(compRequest);
			
			// Counts input bytes read, not bytes stored.
			return totalRead;
		} catch (Exception e) {
		    // Any failure aborts the upload so the server discards parts already sent; the
		    // original exception is rethrown unchanged.
		    s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, filePath, initResponse.getUploadId()));
		    throw e;
		}
	}
	
	/** 压缩后分段上传文件 */
	private long multipartPutCompression(byte[] data, InputStream dataInput, String filePath) throws IOException {
		AmazonS3 s3 = this.s3();
		String bucket = this.getBucket();
		// 初始化分段上传
		InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, filePath);
		InitiateMultipartUploadResult initResponse = s3.initiateMultipartUpload(initRequest);
		
		List<PartETag> partETags = new ArrayList<>();
		int partNumber = 1;
		long totalRead = 0;
		
		try {
			// 开启压缩
			try (ByteArrayOutputStream compressionOutputStream = new ByteArrayOutputStream(Math.max(BUFFER_SIZE, data.length))) {
				try (GZIPOutputStream gos = new GZIPOutputStream(compressionOutputStream)) {
					// totalRead counts uncompressed bytes, unlike the single-put path, which
					// returns the compressed length.
					totalRead += data.length;
					gos.write(data);
					
					// 分段大小，至少 5MB
					final int partSize = this.config.getPartSize();
					if (partSize < 1024 * 1024 * 5) {
						throw new IOException("config sys.s3.partSize must than 5MB");
					}
					
					boolean end = false;
					// 读取输入流并上传分段
					byte[] buffer = new byte[partSize];
					while (!end) {
						// The deflater holds output back internally, so the buffer grows unevenly;
						// a part can exceed partSize by whatever one full-buffer write flushes.
						while (compressionOutputStream.size() < partSize) {
							int nRead = dataInput.read(buffer);
							if (nRead == -1) {
								end = true; // 数据读完
								// finish flushes the remaining deflate output and the trailer into
								// the buffer before the last part is taken, so the concatenated
								// parts form one complete gzip file.
								gos.finish();
							     break;
							 }
							gos.write(buffer, 0, nRead);
							totalRead += nRead;
						}
						
						// 上传
						byte[] partData = compressionOutputStream.toByteArray();
						if (partData.length > 0) {
							try (ByteArrayInputStream partStream = new ByteArrayInputStream(partData)) {
								UploadPartRequest uploadRequest = new UploadPartRequest()
										.withBucketName(bucket)
										.withKey(filePath)
										.withUploadId(initResponse.getUploadId())
										.withPartNumber(partNumber++)
										.withPartSize(partData.length)
										.withInputStream(partStream);
								
								UploadPartResult uploadResult = s3.uploadPart(uploadRequest);
								partETags.add(uploadResult.getPartETag());
							}
						}
						
						// 清空缓冲区
						compressionOutputStream.reset();
					}
				}
			}
		
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
					bucket, 
					filePath, 
					initResponse.getUploadId(), 
					partETags);
			
			s3.completeMultipartUpload(compRequest);
			
			return totalRead;
		} catch (Exception e) {
		    s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, filePath, initResponse.getUploadId()));
		    throw e;
		}
	}

	/** @return the config */
	public S3Config getConfig() {
		// Returns the config held since construction, the same instance every operation reads
		// from.
		return config;
	}
}
