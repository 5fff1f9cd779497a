/*
 * Writes Avro records to the active data file through a buffered InterceptorOutputStream and
 * records the stream position in the FileWriterState as the restart offset. initState starts a new
 * file. restoreState reopens an active file and cuts it back to the saved offset. It also keeps
 * the file's schema fingerprint, so the caller can compare schemas before appending. The
 * DataFileWriter is built lazily on the first write, either creating a new container or appending
 * to the restored one. flush and close push the buffered bytes and persist state; with deferred
 * Avro flush, the offset is updated only there instead of after each record.
 */
package oracle.goldengate.handler.filewriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.util.GGException;

import org.apache.avro.Schema;
import org.apache.avro.SchemaNormalization;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.file.SeekableFileInput;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** File writer that handles the actual writing of data
 * to an Avro binary file.
 */
public class AvroFileWriter extends AbstractFileWriter {
	
	private static final Logger logger = LoggerFactory.getLogger(AvroFileWriter.class);
	
	/**
	 * Its getPosition value becomes the state's offset, the byte length of the file that the saved
	 * state vouches for.
	 */
	private InterceptorOutputStream interceptorOutputStream;
	
	/**
	 * Non-null only after an active file is restored, which tells open to append to the existing
	 * container rather than write a new header.
	 */
	private SeekableInput seekableInput;
	
	private DataFileWriter writer;
	
	/**
	 * Zero means no schema check is pending; restoreState sets it from the restored file's schema.
	 */
	private long fingerprint = 0;
	
	/**
	 * Kept so flush can force written bytes to disk when sync is configured.
	 */
	private FileDescriptor fileDescriptor;
	
	
	
	
	public AvroFileWriter() {
		
	}
	
	public boolean isCheckSchemaFingerprintRequired() {
		if ( this.fingerprint != 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The fingerprint is reset to zero whatever the result, so the comparison runs only once after
	 * a restore.
	 */
	public boolean checkSchemaFingerprint( Schema schema ) {
		boolean match = false;
		long localFingerprint = SchemaNormalization.parsingFingerprint64(schema);
		if ( localFingerprint == this.fingerprint ) {
			match = true;
		}
		
		this.fingerprint = 0;
		return match;
	}
	
	@Override
	public Status restoreState(FileWriterState state) {
		Status status = Status.OK;
		this.fileWriterState = state;
		
		try {
			File activeDataFile = state.getActiveDataFile();
			if ( !FWFileUtils.fileExists(activeDataFile) ) {
				throw new GGException("The data file [" + activeDataFile.getPath() + "] does not exist and therefore cannot be restored." );
			}
			
			// An inactive restored state only adopts the state; no stream is opened for it.
			if ( state.isActive() ) {
				long offset = state.getOffset();
				FileOutputStream fos = new FileOutputStream( activeDataFile, true );
						
				FileChannel fc = fos.getChannel();
				// Drops any bytes written after the last saved state, so appending resumes at a
				// known record boundary; for example, a 5000-byte file with offset 4096 loses its
				// last 904 bytes.
				fc.truncate(offset);
				
				this.fileDescriptor = fos.getFD();
				
				BufferedOutputStream bos = new BufferedOutputStream( fos, config.getBufferSize() );
				interceptorOutputStream = new InterceptorOutputStream( bos );
				// Positions then count from the start of the file, not from where this stream was
				// opened.
				interceptorOutputStream.setPosition(offset);
				
				// The following is in place to allow the file
				// to be appended to and must be created first.
				seekableInput = new SeekableFileInput( activeDataFile );
				
				DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
						
				// The file is read only to get its schema from the header, and the reader is
				// closed straight away.
				DataFileReader<GenericRecord> dataFileReader = new DataFileReader<GenericRecord>(activeDataFile, datumReader);
				Schema restoredSchema = dataFileReader.getSchema();
				this.fingerprint = SchemaNormalization.parsingFingerprint64(restoredSchema);
				logger.info("What is this fingerprint: " + this.fingerprint);
				dataFileReader.close();
				
			}

		} catch (Exception e) {
			logger.error("Failed to restore state for UUID [" + state.getUUID().toString() + 
					"] table name [" + state.getTableName().getOriginalName() + "] data file name [" + state.getDataFileName() + "]" , e);
			IOUtils.closeQuietly(interceptorOutputStream, seekableInput);
			status = Status.ABEND;
		}
		
		return status;
	}
	
	@Override
	public Status initState() {
		Status status = Status.OK;
		
		try {
			
			String filePath = params.getPathMapper().performMapping(null, null, params.getTableName(), true, null );
			String fileName = params.getFileNameMapper().performMapping(null, null, params.getTableName(), true, null);
			if ( !FWFileUtils.createDirectory(filePath) ) {
				String err = "Failed to create data file directory [" + filePath + "].";
				logger.error( err );
				return Status.ABEND;
			}
			
			// A new state object replaces any earlier one, so counters and offsets start fresh for
			// the new file.
			this.fileWriterState = new FileWriterState(config.getSync());
			this.fileWriterState.newState(config.getStateFileDirectory(), params.getTableName(), filePath, fileName, config.getFileWriteActiveSuffix(), "avro" );
			
			File file = this.fileWriterState.getActiveDataFile();
			// Opened without append, so an existing file at this path is overwritten.
			FileOutputStream fos = new FileOutputStream(file);
			this.fileDescriptor = fos.getFD();
			BufferedOutputStream bos = new BufferedOutputStream( fos, config.getBufferSize() );
			interceptorOutputStream = new InterceptorOutputStream( bos );
			
		} catch (Exception e) {
			
			logger.error( "An exception occurred opening the data file [" + this.fileWriterState.getDataFileName() + "] for table [" + this.params.getTableName().getOriginalName() + "]." , e);
			status = Status.ABEND;
		}
		return status;
	}

	@Override
	public Status close() {
		Status status = Status.OK;
		
		try {
			
			if ( writer != null ) {
				// With deferred flush, the offset was not tracked per record, so it is brought up
				// to date before closing.
				if ( config.getDeferAvroFlush() ) {
					
					writer.flush();
					interceptorOutputStream.actuallyFlush();
					long pos = interceptorOutputStream.getPosition();
					this.fileWriterState.setOffset(pos);
				} else {
					interceptorOutputStream.actuallyFlush();
				}
				
				// Closing the Avro writer also closes the stream it was given.
				writer.close();
			} else if ( interceptorOutputStream != null ) {
				// No record was written, so no writer owns the output stream.
				interceptorOutputStream.close();
			}
			if ( this.seekableInput != null ) {
				seekableInput.close();
			}
		    
		} catch (Exception e) {
			logger.error( "An exception occurred closing the data file [" + this.fileWriterState.getDataFileName() + "] for table [" + this.params.getTableName().getOriginalName() + "]." , e);
			status = Status.ABEND;
		} finally {
			// Cleared even after a failure, so the next write after a roll opens a new writer
			// instead of reusing a closed one.
			writer = null;
			interceptorOutputStream = null;
			seekableInput = null;
		}
		
		return status;
	}

	public Status write(GenericRecord rec, Schema schema, FWOpType fwOpType ) {
		Status status = Status.OK;
		
		try {
			// The writer needs the schema, which is known only when the first record arrives.
			if ( writer == null  ) {
				if ( open(schema) != Status.OK ) {
					return Status.ABEND;
				}
			}
			
			writer.append(rec);
			
			// Flushing each record keeps the saved offset exact after every write, at the cost of
			// a flush per record.
			if ( !config.getDeferAvroFlush() ) {
				writer.flush();
				long pos = interceptorOutputStream.getPosition();
				this.fileWriterState.setOffset(pos);
			}

			this.fileWriterState.setWriteTime(System.currentTimeMillis());
			dirty = true;
			
			incrementOpCount(fwOpType);
			
		} catch (Exception e) {
			logger.error( "An exception occurred writing to the data file [" + this.fileWriterState.getDataFileName() + "] for table [" + this.params.getTableName().getOriginalName() + "]." , e);
			status = Status.ABEND;
		}
		
		return status;
	}

	/**
	 * Marks the state dirty only when the version really changes, so repeated calls with the same
	 * version do not force a state write.
	 */
	public void setTableMetadataVersion( long tableMetadataVersion ) {
		if ( this.fileWriterState!=null && this.fileWriterState.getTableMetadataVersion() != tableMetadataVersion ) {
			this.fileWriterState.setTableMetadataVersion(tableMetadataVersion);
			dirty = true;
		}
	}
	

	private Status open(Schema schema) {
		Status status = Status.OK;
		
		try {
			DatumWriter<GenericRecord> datum = new GenericDatumWriter<GenericRecord>(schema);
			this.writer = new DataFileWriter(datum);
			this.writer.setCodec(this.config.getAvroCodec());
			// appendTo reads the existing header and sync marker from the restored file so new
			// blocks continue the same container.
			if ( seekableInput == null ) {
				writer.create(schema, interceptorOutputStream);
			} else {
				writer.appendTo(seekableInput, interceptorOutputStream);
			}

		} catch (Exception e) {
			logger.error("An exception occurred creating the Avro writer.", e);
			// A half-built writer is dropped, so a later write opens again.
			this.writer = null;
			status = Status.ABEND;
		}
		
		return status;
	}

	@Override
	public Status flush() {
		Status status = Status.OK;
		
		try {
		
			// With nothing written since the last flush, neither the stream nor the state file is
			// touched.
			if ( dirty ) {
			
				// Before the first record there is no writer yet, and only the state is saved.
				if ( config.getDeferAvroFlush() && writer != null ) {
					writer.flush();
					interceptorOutputStream.actuallyFlush();
					long pos = interceptorOutputStream.getPosition();
					this.fileWriterState.setOffset(pos);
				} else {
					// Without deferred flush, write already stored the offset, so only the
					// buffered bytes need pushing.
					interceptorOutputStream.actuallyFlush();
				}
				
				// Syncing before flushState means the saved offset never points past data that has
				// reached the disk.
				if ( this.config.getSync() ) {
					this.fileDescriptor.sync();
				}
				
				status = this.fileWriterState.flushState();
				dirty = false;
				
			}
		} catch (Exception e) {
			logger.error( "An exception occurred flushing to the data file [" + this.fileWriterState.getDataFileName() + "] for table [" + this.params.getTableName().getOriginalName() + "]." , e);
			status = Status.ABEND;
		}
		return status;
	}
}
