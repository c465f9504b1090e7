/*
 * Filters Android device log files line by line. Each public operation reads the input file and
 * appends the lines it keeps to the output file. processFiles wraps a FileProcessorCallback in
 * IOExceptionHandler.IOProcessors and hands it to IOExceptionHandler.process, so each operation
 * supplies only its read loop. The tag-based operations split each line with getTagName and
 * getLogString, which expect the threadtime layout, where the tag is followed by ": ".
 */
package com.sec.analytics.data.collection;

import com.sec.analytics.data.collection.utils.IOExceptionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide filtering operation on Android device log
 */
public class LogFilter {
	private static final String THREADTIME_TAG_SUFFIX = ": ";
	private static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Takes the word just before the first ": " as the tag, and the loop steps back over padding
	 * spaces between the tag and the colon. Trace for "I Tag  : x": the colon is at 7 and start is
	 * 6; the loop sets end 6, start 5, then end 5, start 1; substring(2, 5) gives "Tag".
	 */
	private static String getTagName(final String logLine){
		int tagNameEndIndex = logLine.indexOf(THREADTIME_TAG_SUFFIX);
		int tagNameStartIndex = logLine.lastIndexOf(' ', tagNameEndIndex);

		// If tag name end index equals to tag name start index + 1, it means that tag name size is 0.
		while(tagNameEndIndex == (tagNameStartIndex + 1)){
			--tagNameEndIndex;
			tagNameStartIndex = logLine.lastIndexOf(' ', tagNameStartIndex - 1);
		}

		return logLine.substring(tagNameStartIndex + 1, tagNameEndIndex);
	}

	/**
	 * Returns everything after the first ": ", the message body that removeContiguousDuplicates
	 * searches with the tag's pattern.
	 */
	private static String getLogString(final String logLine){
		int logStringStartIndex = logLine.indexOf(THREADTIME_TAG_SUFFIX);
		return logLine.substring(logStringStartIndex + THREADTIME_TAG_SUFFIX.length());
	}

	private static void processFiles(final File input, final File output, final FileProcessorCallback callback){
		IOExceptionHandler.IOProcessors<BufferedReader, BufferedWriter> io = new IOExceptionHandler.IOProcessors<BufferedReader, BufferedWriter>() {
			@Override
			public BufferedReader openIn() throws IOException {
				return new BufferedReader(new FileReader(input));
			}

			@Override
			public BufferedWriter openOut() throws IOException {
				// The writer opens in append mode, so earlier content of output is kept, and
				// several operations run into one file add up there in call order.
				return new BufferedWriter(new FileWriter(output, true));
			}

			@Override
			public void process(final BufferedReader in, final BufferedWriter out) throws IOException {
				callback.process(in, out);
			}

			@Override
			public void closeIn(final BufferedReader in) throws IOException {
				in.close();
			}

			@Override
			public void closeOut(final BufferedWriter out) throws IOException {
				out.close();
			}

			@Override
			public void flush(final BufferedWriter out) throws IOException {
				out.flush();
			}
		};
		IOExceptionHandler.process(io);
	}

	/**
	 * Keeps lines in which at least one regex is found anywhere when include is true, or lines in
	 * which none is found when include is false. With an empty list nothing matches, so include
	 * writes no lines and exclude copies every line.
	 */
	public static void filterByRegex(final File input, final File output, final List<String> regexes, final boolean include){
		if(regexes == null){
			throw new NullPointerException("regexes cannot be null");
		} else if(input == null){
			throw new NullPointerException("input cannot be null");
		} else if(output == null){
			throw new NullPointerException("output cannot be null");
		}

		processFiles(input, output, new FileProcessorCallback() {
			@Override
			public void process(final BufferedReader in, final BufferedWriter out) throws IOException {
				String logLine;
				while((logLine = in.readLine()) != null){
					// if the logLine contain any of the regular expression
					boolean isMatch = false;

					for(String regex: regexes){
						// Each pattern is compiled again for every line, so an invalid regex
						// throws PatternSyntaxException on the first line read.
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(logLine);
						if(matcher.find()){
							isMatch = true;
							break;
						}
					}


					if(include){
						if(isMatch){
							out.append(logLine);
							out.append(LINE_SEPARATOR);
						}
					} else {
						if(!isMatch){
							out.append(logLine);
							out.append(LINE_SEPARATOR);
						}
					}
				}
			}
		});
	}

	private static interface FileProcessorCallback {
		void process(BufferedReader in, BufferedWriter bw) throws IOException;
	}

	/**
	 * Each line is written followed by delimiter instead of a line separator, the last line
	 * included, so a delimiter of ", " turns lines a, b, c into "a, b, c, ".
	 */
	public static void replaceLogDelimiter(final File input, final File output, final String delimiter){
		if(delimiter == null){
			throw new NullPointerException("delimiter cannot be null");
		} else if(input == null){
			throw new NullPointerException("input cannot be null");
		} else if(output == null){
			throw new NullPointerException("output cannot be null");
		}

		processFiles(input, output, new FileProcessorCallback() {
			@Override
			public void process(final BufferedReader in, final BufferedWriter out) throws IOException {
				String logLine;
				while((logLine = in.readLine()) != null){
					out.append(logLine);
					out.append(delimiter);
				}
			}
		});
	}

	/**
	 * For a line whose tag is a key in the map, searches the message body with that tag's pattern.
	 * The first matching line of a run is written, and its match text and position are kept; later
	 * lines are dropped while they hold the same text at that position. A non-matching line, or a
	 * line with another tag, is written and ends the run. With the pattern \d+%, the lines "level
	 * 50%", "level 50%" and "level 51%" give the first and third, because the third holds "51%" at
	 * 6..9.
	 */
	public static void removeContiguousDuplicates(final File input, final File output, final Map<String, Pattern> tagNameRegexMap){
		if(tagNameRegexMap == null){
			throw new NullPointerException("tagNameStartCharactersMap cannot be null");
		} else if(input == null){
			throw new NullPointerException("input cannot be null");
		} else if(output == null){
			throw new NullPointerException("output cannot be null");
		}

		processFiles(input, output, new FileProcessorCallback() {
			@Override
			public void process(final BufferedReader in, final BufferedWriter out) throws IOException {
				String logLine; // cannot use final here
				String contiguousMatchString = null;
				int startIndexToRemove = -1;
				int endIndexToRemove = -1;

				while((logLine = in.readLine()) != null){
					String tagName = getTagName(logLine);
					String logString = getLogString(logLine);
					if(tagNameRegexMap.containsKey(tagName)){
						final Pattern pattern = tagNameRegexMap.get(tagName);
						final Matcher matcher = pattern.matcher(logString);
						if(matcher.find()){
							if(contiguousMatchString == null){
								contiguousMatchString = matcher.group();
								startIndexToRemove = matcher.start();
								endIndexToRemove = matcher.end();

								out.append(logLine);
								out.append(LINE_SEPARATOR);
							} else {
								// a shorter log string cannot hold the previous match at the same position
								final String matchedString = endIndexToRemove <= logString.length() ? logString.substring(startIndexToRemove, endIndexToRemove) : null;
								// The check uses the stored start and end, not this line's match
								// position. A dropped line leaves the stored match unchanged, so
								// the run is always compared against its first line.
								if(!contiguousMatchString.equals(matchedString)){
									contiguousMatchString = matcher.group();
									startIndexToRemove = matcher.start();
									endIndexToRemove = matcher.end();

									out.append(logLine);
									out.append(LINE_SEPARATOR);
								}
							}
						} else {
							contiguousMatchString = null;
							startIndexToRemove = -1;
							endIndexToRemove = -1;

							out.append(logLine);
							out.append(LINE_SEPARATOR);
						}
					} else {
						contiguousMatchString = null;
						startIndexToRemove = -1;
						endIndexToRemove = -1;

						out.append(logLine);
						out.append(LINE_SEPARATOR);
					}
				}
			}
		});
	}

	/**
	 * Compares tags exactly with List.contains, so include keeps only lines whose tag is listed
	 * and exclude keeps only the rest.
	 */
	public static void filterByTagNames(final File input, final File output, final List<String> tagNames, final boolean include){
		if(tagNames == null){
			throw new NullPointerException("tagNames cannot be null");
		} else if(input == null){
			throw new NullPointerException("input cannot be null");
		} else if(output == null){
			throw new NullPointerException("output cannot be null");
		}

		processFiles(input, output, new FileProcessorCallback() {
			@Override
			public void process(final BufferedReader in, final BufferedWriter out) throws IOException {
				String logLine;
				while((logLine = in.readLine()) != null){
					String tagName = getTagName(logLine);
					if(include){
						if(tagNames.contains(tagName)){
							out.append(logLine);
							out.append(LINE_SEPARATOR);
						}
					} else {
						if(!tagNames.contains(tagName)){
							out.append(logLine);
							out.append(LINE_SEPARATOR);
						}
					}
				}
			}
		});
	}
}
