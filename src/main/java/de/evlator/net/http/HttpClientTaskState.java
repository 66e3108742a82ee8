package de.evlator.net.http;

/**
 * Life cycle of an {@link HttpClientTask}: Pending, Loading, Processing, then Done or one of the
 * failure states. Cancelled is set by {@link HttpClientTask#abort()} and is not a failure.
 */
public enum HttpClientTaskState
{
	Pending,
	Loading,
	Processing,
	Done,
	Cancelled,
	FailureNetworkDown,
	FailureNonOkStatusCodeReceived,
	FailureUnknown,
	/**
	 * An answer arrived but was rejected while processing it.
	 */
	FailureProcessing;

	public boolean isCancelled()
	{
		return this == Cancelled;
	}

	public boolean isFailure()
	{
		return this == FailureNetworkDown || this == FailureNonOkStatusCodeReceived || this == FailureUnknown || this == FailureProcessing;
	}

	/**
	 * True once the task runs no more: done, cancelled or failed.
	 */
	public boolean isFinished()
	{
		return this == Done || isCancelled() || isFailure();
	}
}
