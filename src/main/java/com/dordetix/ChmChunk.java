package com.dordetix;

/**
 * A chunk of a book's directory: an index chunk (PMGI) or a listing chunk (PMGL).
 */
public abstract class ChmChunk {
}
