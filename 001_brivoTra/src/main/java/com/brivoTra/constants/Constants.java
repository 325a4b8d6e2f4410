package com.brivoTra.constants;

public final class Constants {

	/** Chunk size of the files written to GridFS: the GridFS default of 255 KB. */
	public static final long GRIDFS_FILE_CHUNK_SIZE = 255L * 1024;

	private Constants() {
	}
}
