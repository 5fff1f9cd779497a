package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract class to handle writing data to a file. Specifics of writing data are
 * handled by classes that implement this class.
 */
public abstract class AbstractFileWriter {
	private static final Logger logger = LoggerFactory.getLogger(AbstractFileWriter.class);

	protected FileWriterConfiguration config;

	protected FileWriterNonTransientParameters params;
	
	protected boolean dirty = false;

	protected FileWriterState fileWriterState;
	
	private FWRuntimeFiles fwRuntimeFiles;

	/** 
	 * Sets the handler/table parameters that will stay the same unless
	 * the handler's properties are changed.
	 * 
	 * @param parameters FileWriterNonTransientParameters instance
	 */
	public void setFileWriterNonTransientParameters(FileWriterNonTransientParameters parameters) {
		this.params = parameters;
	}
	
	/** 
	 * Sets the handler's current configuration, which may change if the
	 * configuration is updated.
	 * 
	 * @param configuration FileWriterConfiguration instance to set
	 */
	public void setFileWriterConfiguration(FileWriterConfiguration configuration) {
		this.config = configuration;
	}
	
	/**
	 * Gets the current file writer state object, consisting of
	 * the states for restart/recovery.
	 * 
	 * @return FileWriterState instance
	 */
	public FileWriterState getFileWriterState() {
		return fileWriterState;
	}
	/**
	 * Set the runtime files to which this file writer will contribute.
	 * 
	 * @param files
	 */
	public void setFWRuntimeFiles(FWRuntimeFiles files ) {
		this.fwRuntimeFiles=files;
	}

	/** Restores the handler data file to a previous state
	 * @param state the current file writer state
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public abstract GGDataSource.Status restoreState(FileWriterState state);

	/** Initializes the state of this file writer
	 * 
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public abstract GGDataSource.Status initState();
	
	/** Closes this file writer
	 * 
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public abstract GGDataSource.Status close(); 
	
	/** Flushes any recent transactions to the file
	 * 
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public abstract GGDataSource.Status flush();
	
	/** Rolls over this file writer: closes the current data file
	 * and marks the state as not active.
	 * 
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public GGDataSource.Status roll() {

		// Close the current data file
		GGDataSource.Status status = close();

		// Only a successful close marks the state not active and writes it out. After a failed
		// close the state stays active, so a restore reopens the file and truncates it back to the
		// saved offset.
		if (status == GGDataSource.Status.OK) {
			this.fileWriterState.setNotActive();
			status = this.fileWriterState.flushState();
		}
		
		return status;
	}
	
	
	/**
	 * Checks whether this instance's state is active.
	 *
	 * @return true if the state is active, false otherwise. 
	 */
	public boolean isActive() {
		return this.fileWriterState.isActive();
	}
	
	/**
	 * Finalizes a data file. Performs the configured action
	 * (delete, move, rename, move and rename, or by default
	 * removing the active suffix) against the final data file.
	 * 
	 * @return The OK status value if all goes well, else 
	 * ABEND.
	 */
	public GGDataSource.Status finalizeFileWrite() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		// Any action not listed here, including none being set, falls back to removing the active
		// suffix. Delete is the only action that does not add the final path to the control file.
		switch ( config.getFinalizeAction() ) {
		case ACTION_DELETE:
				status = deleteFile();
				break;
		case ACTION_MOVE:
				status = moveFile();
				break;
		case ACTION_RENAME:
				status = renameFile();
				break;
		case ACTION_MOVE_RENAME:
				status = moveAndRenameFile();
				break;
		default:
				status = removeSuffix();
				break;
		}
		
		// The state file and the large LOB directory are removed only once the data file is in its
		// final place. On ABEND both stay behind. The LOB directory is removed even when deleting
		// the state file fails.
		if ( status == GGDataSource.Status.OK ) {
			status = this.fileWriterState.deleteStateFile();
			deleteLargeLOBFiles();
		}
		
		// Stats are recorded whatever the finalize status, so the total count also includes
		// operations from files that ended in ABEND.
		FileWriterStatsReporter.setLastFinalizeTimeMillis( System.currentTimeMillis() );
		FileWriterStatsReporter.incrementTotalOpCount( this.fileWriterState.getCountOperations() );
		
		return status;
	}
	
	
	
	/**
	 * The directory is the data file's directory joined with the state's UUID, where the large
	 * LOB files were written. For example, "/data/T1" and UUID u give "/data/T1/u". A failed
	 * delete is only logged and does not change the finalize status.
	 */
	private void deleteLargeLOBFiles() {
		// Deleting the large LOB directory:
		String dirName = this.fileWriterState.getDataFileDirectory()+File.separator+this.fileWriterState.getUUID();
		try {
			if ( Files.exists(Paths.get(dirName)) ) {
				FileUtils.forceDelete(new File(dirName));
			}
		} catch (IOException e) {
			logger.error("Cannot delete directory[{}] containing large lobs.", dirName, e);
		}
	}
	
	private GGDataSource.Status deleteFile() {
		
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		File activeDataFile = this.fileWriterState.getActiveDataFile();
		// A deleted file leaves nothing to list, so the control file is not touched on this path.
		if ( !FWFileUtils.deleteFile(activeDataFile) ) {
			logger.error("File Writer Handler finalize action, failed to delete data file [" + activeDataFile.getName() + "] failed.");
			status = GGDataSource.Status.ABEND;
		}
		
		return status;
	}
	
	private GGDataSource.Status moveFile() {
		
		GGDataSource.Status status = GGDataSource.Status.OK;
		TemplateNameMapper movePathMapper = this.params.getMovePathMapper();
		TableName tn = params.getTableName();
		// The move directory is mapped at finalize time with the current operation counts, so its
		// template can use them. If the directory cannot be created, ABEND is returned before the
		// data file is touched.
		String moveDir = movePathMapper.performMapping(null, null, tn, false, this.fileWriterState.getOperationCountInfo() );
		
		if ( !FWFileUtils.createDirectory(moveDir) ) {
			logger.error("File Writer Handler finalize action, failed to create move directory [" + moveDir + "].");
			return GGDataSource.Status.ABEND;
		}
		
		String dataFileName = this.fileWriterState.getDataFileName();
		File activeDataFile = this.fileWriterState.getActiveDataFile();
		
		// The target keeps the data file name, the same suffix-free name removeSuffix uses, so a
		// move also drops the active suffix.
		String newPathAndFileName = FWFileUtils.buildPath(moveDir, dataFileName,null) ;
		File target = new File(newPathAndFileName);
		if ( !FWFileUtils.moveFile(activeDataFile, target) ) {
			logger.error("File Writer Handler finalize action, failed to move file from [" + activeDataFile.getName() + "] to [" + target.getName() + "].");
			status = GGDataSource.Status.ABEND;
		}
		if(status == GGDataSource.Status.OK) {
			// The control file gets the path only after a successful move, so it never lists a
			// file that is still active.
			status = this.fwRuntimeFiles.appendToControlFile(newPathAndFileName);
		}
		return status;
	}
	
	private GGDataSource.Status renameFile() {
		
		GGDataSource.Status status = GGDataSource.Status.OK;
		TableName tn = this.params.getTableName();
		// A rename keeps the file in its current directory. Only the name comes from the rename
		// template.
		String theDir = this.fileWriterState.getDataFileDirectory();
		TemplateNameMapper fileRenameMapper = this.params.getFileRenameMapper();
		String newDataFileName = fileRenameMapper.performMapping(null, null, tn, false, this.fileWriterState.getOperationCountInfo() );
		File activeDataFile = this.fileWriterState.getActiveDataFile();
		String newPathAndFileName = FWFileUtils.buildPath(theDir, newDataFileName, null);
		File target = new File(newPathAndFileName);
		if ( !FWFileUtils.moveFile(activeDataFile, target) ) {
			logger.error("Failed to rename file from [" + activeDataFile.getName() + "] to [" + target.getName() + "].");
			status = GGDataSource.Status.ABEND;
		}
		if(status == GGDataSource.Status.OK) {
			status = this.fwRuntimeFiles.appendToControlFile(newPathAndFileName);
		}
		return status;
	}
	
	
	
	
	private GGDataSource.Status moveAndRenameFile() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		TableName tn = this.params.getTableName();
		
		TemplateNameMapper fileRenameMapper = this.params.getFileRenameMapper();
		// Both templates are mapped before the directory is created, and both use the same
		// operation counts.
		String newDataFileName = fileRenameMapper.performMapping(null, null, tn, false, this.fileWriterState.getOperationCountInfo() );
		
		TemplateNameMapper movePathMapper = this.params.getMovePathMapper();
		String moveDir = movePathMapper.performMapping(null, null, tn, false, this.fileWriterState.getOperationCountInfo() );
		
		if ( !FWFileUtils.createDirectory(moveDir) ) {
			logger.error("File Writer Handler finalize action, failed to create move directory [" + moveDir + "].");
			return GGDataSource.Status.ABEND;
		}
		
		String newPathAndFileName = FWFileUtils.buildPath( moveDir, newDataFileName,null); 
		File target = new File(newPathAndFileName);
		
		File activeDataFile = this.fileWriterState.getActiveDataFile();
		if ( !FWFileUtils.moveFile(activeDataFile, target) ) {
			logger.error("File Writer Handler finalize action, failed to rename & move file from [" + activeDataFile.getName() + "] to [" + target.getName() + "].");
			status = GGDataSource.Status.ABEND;
		}
		if(status == GGDataSource.Status.OK) {
			status = this.fwRuntimeFiles.appendToControlFile(newPathAndFileName);
		}

		return status;
	}

	private GGDataSource.Status removeSuffix() {
		
		GGDataSource.Status status = GGDataSource.Status.OK;

		String thePath = this.fileWriterState.getDataFileDirectory();

		String theDataFileName = this.fileWriterState.getDataFileName();
		String newPathAndFileName = FWFileUtils.buildPath(thePath, theDataFileName,null) ;
		// With no active suffix the file already has its final name, so it is not moved, but its
		// path is still added to the control file.
		if ( this.fileWriterState.getSuffix() != null ) {

			File activeDataFile = this.fileWriterState.getActiveDataFile();
			File target = new File(newPathAndFileName);
			if ( !FWFileUtils.moveFile(activeDataFile, target) ) {
				logger.error("Failed to rename file from [" + activeDataFile.getName() + "] to [" + target.getName() + "] to remove the active suffix.");
				status = GGDataSource.Status.ABEND;
			}
		} 

		if ( status == GGDataSource.Status.OK ) {
			status = this.fwRuntimeFiles.appendToControlFile(newPathAndFileName);
		}
		return status;
	}

	/** Calculate the amount of time (in milliseconds) that is remaining based on the FileWriterConfiguration.fileRollInterval
	 *  and FileWriterConfiguration.inactivityRollInterval
	 * 
	 * @return minimum time that remains, or -1 if the file roll feature is not being used.
	 */
	public long calculateNextRollPeriod() {
		
		// -1 means no rolling is active.
		long rtnInterval = -1L;
		
		long inactivityRollInterval = -1L;
	    long currentTime = 0;

		// An interval of zero or less turns that rule off. The method returns -1 only when both
		// rules are off.
		if ( this.config.getFileRollInterval()  <= 0 && this.config.getInactivityRollInterval() <= 0 ) {
			return rtnInterval;                                           //  none are being used
		}

		currentTime = System.currentTimeMillis();

		if ( this.config.getFileRollInterval() > 0) {
			// Example: a roll interval of 60000 ms with the first write 45000 ms ago gives 15000.
			// An overdue roll is clamped to 0 rather than going negative.
			rtnInterval = this.config.getFileRollInterval()-(currentTime-this.fileWriterState.getFirstWrite());
	        if ( rtnInterval < 0 ) rtnInterval = 0;
	        
		} 

		if ( this.config.getInactivityRollInterval() > 0 ) {
			inactivityRollInterval = this.config.getInactivityRollInterval()-(currentTime-this.fileWriterState.getLastWrite());
			if ( inactivityRollInterval < 0 ) inactivityRollInterval = 0;
			// The sooner deadline wins. For example, 15000 ms left on the roll interval and 5000
			// ms left on inactivity gives 5000.
			if ( rtnInterval == -1L || inactivityRollInterval < rtnInterval ) rtnInterval = inactivityRollInterval;
		} 

		return rtnInterval;
	}
	
	/** Determines if a file roll is required, based on the FileWriterConfiguration.maxFileSize,
	 *  FileWriterConfiguration.fileRollInterval, and FileWriterConfiguration.inactivityRollInterval 
	 * 
	 * @return true if a roll is required, else false
	 */
	public boolean isRollRequired() {
		
		boolean rollRequired = false;
	    long currentTime = 0;

		// When both time rules are off, currentTime stays 0, and both interval checks return false
		// without using it.
		if ( this.config.getFileRollInterval() > 0 || this.config.getInactivityRollInterval() > 0 ) {
			currentTime = System.currentTimeMillis();
		}
		
		if ( isMaxFileSizeExceeded() || 
			 isFileRollIntervalExceeded(currentTime)  || 
		     isInactivityRollIntervalExceeded(currentTime) ) {
			
			 rollRequired = true;
	         
		}
		
		return rollRequired;
	}
	
	// Checks if the maximum allowable size of a file has been exceeded.
	private boolean isMaxFileSizeExceeded() {
		
		return this.fileWriterState.getOffset() >= this.config.getMaxFileSize();
	}
	
	// Checks if the maximum allowable amount of time that the file
	// is alive has been reached
	private boolean isFileRollIntervalExceeded(long currentTime) {
		
		boolean intervalExceeded = false;
		
		if ( this.config.getFileRollInterval() > 0 ) {
			// A first write time of 0 is treated as nothing written, so a file is never rolled by
			// age before its first write.
			if(this.fileWriterState.getFirstWrite() > 0 && 
					(currentTime - this.fileWriterState.getFirstWrite()) >= this.config.getFileRollInterval() ) {
				
						intervalExceeded = true;
			}
		}

		return intervalExceeded;
	}
	
	// Checks if the maximum amount of time to not receive writes has been reached
	private boolean isInactivityRollIntervalExceeded(long currentTime) {
		
		boolean intervalExceeded = false;
		
		if ( this.config.getInactivityRollInterval() > 0 ) {
			
			// A last write time of 0 is treated as no write, so the inactivity rule never fires
			// before the first write.
			if ( this.fileWriterState.getLastWrite() > 0 && 
				 ( currentTime - this.fileWriterState.getLastWrite() ) >= 
				   this.config.getInactivityRollInterval() ) {

				intervalExceeded = true;
			}
		}

		return intervalExceeded;
	}
	
	
	// Increment the selected operation counter.
	protected void incrementOpCount(FWOpType fwOpType) {
		
		// Operation types not listed here leave every counter unchanged.
		switch(fwOpType) {
		
		case FW_INSERT: this.fileWriterState.incrementInserts();
		                break;
		
		case FW_UPDATE: this.fileWriterState.incrementUpdates();
		                break;
		                
		case FW_DELETE: this.fileWriterState.incrementDeletes();
		                break;

		case FW_TRUNCATE: this.fileWriterState.incrementTruncates();
					    break;
		
		default:
		}
		
	}
	
	/**
	 * Set the table state to truncated
	 */
	public void setTruncated() {
		this.fileWriterState.setTruncated();
	}
}
