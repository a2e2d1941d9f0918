/*
 * Carries Dart method calls on a message channel to HTTPS requests run on the owner's executor,
 * and sends upload progress on a companion "-progress" event channel. "configure" checks the
 * allowed hosts, base URL and certificate pins, cancels every in-flight task and installs a new
 * DoorSession. "request" and "upload" need that session and a fresh operation id; they build an
 * HttpsRequestTask, register it in operations, post a ten-minute timeout and hand it to the
 * executor. Every failure reaches Dart as a channel-prefixed code with the same fixed message.
 */
package app.door;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.channels.MethodResult;
import app.door.channel.EventChannel;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import app.messaging.MessageChannel;
import bridge.Binding;

public final class DoorHttpBridge implements CommandHandler
{
	/**
	 * Null until configure succeeds and again after reset. request and upload are refused with
	 * NOT_CONFIGURED while it is null.
	 */
	public volatile DoorSession activeSession;
	public EventChannel.EventSink listener;
	public final LocalNetworkClient owner;
	/**
	 * Maps operation id to its HttpsRequestTask; cancel, progress and the duplicate-id check all
	 * consult it.
	 */
	public final HashMap operations = new HashMap();
	public final SequenceCounter operationCounter = new SequenceCounter();
	public final String channelName;
	public final MessageChannel channel;
	public final EventChannel progressChannel;

	public DoorHttpBridge(LocalNetworkClient owner, FlutterBinaryMessenger messenger, String channelName)
	{
		this.owner = owner;
		this.channelName = channelName;
		this.channel = new MessageChannel(messenger, "refu.door/" + channelName);
		this.progressChannel = new EventChannel(messenger, "refu.door/" + channelName + "-progress");
		this.channel.setMethodCallHandler(this);
		Binding streamHandler = new Binding(8, this);
		this.progressChannel.messenger.setHandler(this.progressChannel.name, new EventChannel(this.progressChannel, streamHandler));
	}

	public final String prefixedCode(String code)
	{
		// For example, "UNAVAILABLE" becomes "PAIRING_HTTPS_UNAVAILABLE" on the pairing-https
		// channel and "HTTPS_UNAVAILABLE" on any other channel.
		return ("pairing-https".equals(this.channelName) ? "PAIRING_HTTPS_" : "HTTPS_") + code;
	}

	/**
	 * Upload progress on the "-progress" event channel, sent on the main thread while the
	 * operation is still registered and Dart listens: {operationId, sentBytes, totalBytes}.
	 */
	public final void progress(String operationId, int sentBytes, int totalBytes)
	{
		EventChannel.EventSink sink = this.listener;
		// Progress is dropped when Dart is not listening or the id is not registered in
		// operations.
		if (sink == null || !this.operations.containsKey(operationId))
		{
			return;
		}
		LinkedHashMap event = new LinkedHashMap();
		event.put("operationId", operationId);
		event.put("sentBytes", sentBytes);
		event.put("totalBytes", totalBytes);
		sink.success(event);
	}

	public final void reset()
	{
		this.activeSession = null;
		// Cancels each registered task with reason RECONFIGURED, iterating over a copy of the
		// values rather than the map itself.
		Iterator pending = (new ArrayList(this.operations.values())).iterator();

		while (pending.hasNext())
		{
			((HttpsRequestTask)pending.next()).cancel("RECONFIGURED");
		}

	}

	@Override
	public final void onMethodCall(KeyConfig call, MethodResult result)
	{
		// Once the owner is closed, every call fails with UNAVAILABLE before its arguments are
		// read.
		if (this.owner.closed)
		{
			result.error(this.prefixedCode("UNAVAILABLE"), "Local network operation could not be completed.", null);
			return;
		}

		Object arguments = call.owner;
		Map params;
		if (arguments instanceof Map)
		{
			params = (Map)arguments;
		}
		else
		{
			// Arguments that are not a map, including null, become an empty map, so each required
			// parameter then fails its own check.
			params = Collections.EMPTY_MAP;
		}

		try
		{
			String method = (String)call.state;
			switch (method)
			{
				case "cancel":
				{
					// An unknown or missing operation id is not an error; the call still succeeds.
					HttpsRequestTask task = (HttpsRequestTask)this.operations.get(LocalNetworkClient.getStringParam("operationId", params));
					if (task != null)
					{
						task.cancel("CANCELLED");
					}

					result.success(null);
					return;
				}
				case "endAccountTransport":
					result.success(null);
					return;
				case "upload":
					break;
				case "configure":
				{
					HashSet allowedHosts = new HashSet();
					Object hosts = params.get("allowedHosts");
					// allowedHosts must be a list of strings; a single non-string element rejects
					// the whole configuration.
					if (!(hosts instanceof List))
					{
						throw new IllegalArgumentException("INVALID_CONFIG");
					}

					for (Object host : (List)hosts)
					{
						if (!(host instanceof String))
						{
							throw new IllegalArgumentException("INVALID_CONFIG");
						}
						allowedHosts.add((String)host);
					}

					String baseUrl = DoorUtils.validateUrl(LocalNetworkClient.getStringParam("baseUrl", params), allowedHosts);
					ArrayList pins = new ArrayList();
					Object pinList = params.get("pins");
					if (!(pinList instanceof List))
					{
						throw new IllegalArgumentException("INVALID_CONFIG");
					}

					for (Object pin : (List)pinList)
					{
						// Each pin must be a byte array of exactly 32 bytes and is stored in its
						// toHex form.
						if (!(pin instanceof byte[]) || ((byte[])pin).length != 32)
						{
							throw new IllegalArgumentException("INVALID_CONFIG");
						}
						pins.add(LocalNetworkClient.toHex((byte[])pin));
					}

					// Between one and four pins are accepted; for example, five valid pins still
					// fail with INVALID_CONFIG.
					if (pins.isEmpty() || pins.size() > 4)
					{
						throw new IllegalArgumentException("INVALID_CONFIG");
					}

					// Holds CredentialStore.LOCK while the old session is reset and the new one is
					// built from stored credentials and validCount.
					synchronized (CredentialStore.LOCK)
					{
						SoftApNetworkSession softApSession;
						SoftApOwner softAp;
						if ("maintenance-https".equals(this.channelName) && (softAp = this.owner.softAp) != null)
						{
							softApSession = softAp.openSessionFor(baseUrl);
						}
						else
						{
							softApSession = null;
						}

						if ("maintenance-https".equals(this.channelName))
						{
							SoftApOwner manager = this.owner.softAp;
							if (manager != null)
							{
								boolean linkPinned;
								synchronized (manager)
								{
									// The soft AP session state is read under the manager's own
									// monitor.
									linkPinned = manager.session != null && manager.session.ready && manager.session.isValid();
								}

								// A pinned soft AP link only accepts the base URL it serves
								if (linkPinned && softApSession == null)
								{
									throw new IllegalArgumentException("INVALID_CONFIG");
								}
							}
						}

						// Resetting first cancels requests that belong to the old session before
						// activeSession is replaced.
						this.reset();
						Context context = this.owner.context;
						this.activeSession = new DoorSession(baseUrl, (String[])pins.toArray(new String[0]),
								!AutoDoorUnlockSettings.hasCompleteCredentials(context) ? null
								: new StoredCredentials(LocalNetworkClient.toHex(AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid")),
										LocalNetworkClient.toHex(AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id")),
										AutoDoorUnlockSettings.getActiveKeyAlias(context),
										AutoDoorUnlockSettings.getCredentialPrefs(context).getString("https_base_url", ""),
										AutoDoorUnlockSettings.getPinnedCertificateHashes(context),
										AutoDoorUnlockSettings.getHttpsRotationId(context)),
								CredentialStore.validCount.get(), softApSession);
					}

					result.success(null);
					return;
				}
				case "beginAccountTransport":
					result.success(null);
					return;
				case "request":
					break;
				default:
					result.notImplemented();
					return;
			}

			if (this.activeSession == null)
			{
				result.error(this.prefixedCode("NOT_CONFIGURED"), "Local network operation could not be completed.", null);
				return;
			}

			String operationId = LocalNetworkClient.getStringParam("operationId", params).trim();
			// A blank id or one already in operations is refused with OPERATION_BUSY, so two tasks
			// never share an id.
			if (operationId.isEmpty() || this.operations.containsKey(operationId))
			{
				result.error(this.prefixedCode("OPERATION_BUSY"), "Local network operation could not be completed.", null);
				return;
			}

			String httpMethod = LocalNetworkClient.getStringParam("method", params).toUpperCase(Locale.ROOT);
			// The method is upper-cased with Locale.ROOT before matching. For example, "post" is
			// accepted as POST, while "OPTIONS" is rejected.
			if (!httpMethod.matches("GET|HEAD|POST|PUT|PATCH|DELETE"))
			{
				throw new IllegalArgumentException("INVALID_REQUEST");
			}

			String path = LocalNetworkClient.getStringParam("path", params);
			DoorUtils.validateRequestPath(path);
			// The default limit is 4194304 bytes. A caller may pass 1 to 16777216, but the value
			// is capped at the default: 8000000 becomes 4194304, while 1000 stays 1000.
			int maxResponseBytes = 4194304;
			if (params.containsKey("maxResponseBytes"))
			{
				Object limit = params.get("maxResponseBytes");
				if (!(limit instanceof Number) || ((Number)limit).longValue() <= 0L || ((Number)limit).longValue() > 16777216L)
				{
					throw new IllegalArgumentException("INVALID_REQUEST");
				}

				maxResponseBytes = Math.min(4194304, ((Number)limit).intValue());
			}

			byte[] body;
			if ("upload".equals(call.state))
			{
				if (!(params.get("body") instanceof byte[]))
				{
					throw new IllegalArgumentException("INVALID_UPLOAD");
				}

				// The upload bytes are cloned, so the task keeps its own array.
				body = ((byte[])params.get("body")).clone();
			}
			else if (params.get("payload") != null)
			{
				if (!(params.get("payload") instanceof Map))
				{
					throw new IllegalArgumentException("INVALID_REQUEST");
				}

				// A payload map is sent as UTF-8 JSON. With neither an upload body nor a payload,
				// the body is null.
				body = (new JSONObject((Map)params.get("payload"))).toString().getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				body = null;
			}

			LinkedHashMap headers = LocalNetworkClient.parseHeaders(params.get("headers"));
			HttpsRequestTask task = new HttpsRequestTask(this.owner, this, operationId, this.activeSession, result, httpMethod, path, body, maxResponseBytes, headers);
			this.operations.put(operationId, task);
			// The 600000 ms (ten-minute) timeout is posted before execution starts, so it applies
			// even if the executor is slow to begin.
			this.owner.mainHandler.postDelayed(task.boundAction, 600000L);

			try
			{
				this.owner.executor.execute(task);
			}
			catch (RuntimeException rejected)
			{
				// If the executor rejects the task, it is delivered as CANCELLED instead of
				// leaving the Dart call unanswered.
				task.deliver("CANCELLED", null);
			}
		}
		catch (Exception error)
		{
			String code;
			// Only an exception whose message is exactly "INVALID_CONFIG" keeps that code.
			// Anything else, including INVALID_UPLOAD or a ClassCastException from bad argument
			// types, is reported as INVALID_REQUEST.
			if ("INVALID_CONFIG".equals(error.getMessage()))
			{
				code = "INVALID_CONFIG";
			}
			else
			{
				code = "INVALID_REQUEST";
			}

			result.error(this.prefixedCode(code), "Local network operation could not be completed.", null);
		}
	}
}
