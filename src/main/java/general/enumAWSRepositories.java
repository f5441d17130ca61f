package general;

import tracking.solutions.ptlib.R;

/**
 * Where binaries are uploaded: SERVER_1 through MobileSync.uploadFile, S3_BUCKET through the
 * TransferUtility into the aws_bucket bucket.
 */
public enum enumAWSRepositories {
	SERVER_1(false), S3_BUCKET(false);

	private boolean lockStep;

	enumAWSRepositories(boolean lockStep) {
		this.lockStep = lockStep;
	}

	/**
	 * "" for SERVER_1, which has no bucket.
	 */
	public String bucketName() {
		return (this == S3_BUCKET) ? Registry.GetInstance().getString(R.string.aws_bucket) : "";
	}

	/**
	 * True would upload one binary per run and rearm the timer after each.
	 */
	public boolean useLockStep() {
		return lockStep;
	}
}
