package com.sollavik.focus.director.document;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.RenderingPrinter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;

import java.io.File;

/**
 * Renders a job's data for a plain device with the rendering application installed for its data
 * type, replacing the job's data file with the rendered data.
 */
public class DocumentRenderer
{
	private final DocumentInfo documentInfo;
	private final Destination destination;

	public DocumentRenderer(DocumentInfo documentInfo, Destination destination)
	{
		this.documentInfo = documentInfo;
		this.destination = destination;
	}

	/**
	 * Runs the rendering application on the job's data file; throws if none is installed for the
	 * data type or it produces nothing.
	 */
	public void renderDocumentToFile() throws Exception
	{
		String application = RenderingPrinter.getRenderingAppPath(documentInfo.dataType);
		// A null or empty path both mean that no application is installed.
		if (application == null || application.length() == 0)
		{
			throw new Exception("No rendering application is installed for "
				+ JobAttributeCodes.FORMAT_MIME_TYPES.get(Short.valueOf(documentInfo.dataType)));
		}
		File input = documentInfo.getDataFile();
		// The rendered file sits beside the input, so "job.dat" renders to "job.dat.rendered".
		File output = new File(input.getPath() + ".rendered");
		Logger.log(Level.FINE, "Rendering job " + documentInfo.jobId + " for " + destination.device + " with " + application);

		// The application gets the input path and then the output path. Its output and error
		// streams go to this process's.
		Process process = new ProcessBuilder(application, input.getPath(), output.getPath())
			.redirectOutput(ProcessBuilder.Redirect.INHERIT)
			.redirectError(ProcessBuilder.Redirect.INHERIT)
			.start();
		// This waits with no time limit until the application ends.
		int result = process.waitFor();
		// A missing output counts as failure even with exit code 0. Any partial output is deleted,
		// and the input is left as it was.
		if (result != 0 || !output.exists())
		{
			output.delete();
			throw new Exception("Rendering job " + documentInfo.jobId + " failed with exit code " + result);
		}
		if (!FileUtils.moveFile(output, input))
		{
			throw new Exception("Unable to replace the data file of job " + documentInfo.jobId);
		}
		// The data type and size change only after the move succeeds. The size is in kilobytes:
		// 2048 bytes give 2.0.
		documentInfo.dataType = DocumentInfo.RENDERED_DATA_TYPE;
		documentInfo.fileSize = input.length() / 1024.0;
		JobManager.getInstance().updateJob(documentInfo, true, false, true);
	}
}
