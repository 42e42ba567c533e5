/*
 * Holds the outcome of one verification step as a tree: each result carries identity, state and
 * messages, string-keyed input and output maps, a timestamp and a list of child results. Inputs
 * and outputs are keyed by the constant name of a VerificationInputOutput, so the typed accessors
 * convert between those constants and plain string keys. Jackson maps the fields directly, and
 * toString renders the whole tree as pretty-printed JSON through RKObjectMapper. Maps and the
 * child list are created lazily on first use, so a fresh instance holds nulls until touched.
 */
package at.prilara.regkassen.verification.common.data;

import at.prilara.regkassen.verification.common.rpc.DateTimeWithTimeZoneDeserializer;
import at.prilara.regkassen.verification.common.rpc.DateTimeWithTimeZoneSerializer;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jackson reads and writes fields of any visibility and ignores getters, setters and constructors,
 * so the serialized shape is set by the fields alone; NON_EMPTY drops nulls and empty strings,
 * maps and lists.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VerificationResult {
	protected VerificationID verificationId;
	protected int version;
	protected String verificationName;
	protected String verificationTextualDescription;
	protected VerificationState verificationState;
	protected String verificationResultDetailedMessage;
	/**
	 * Kept in memory only: the stack trace and the i18n message ID and parameters are never
	 * written to JSON or XML, so they are lost on a serialization round trip.
	 */
	@JsonIgnore
	protected String stackTrace;
	@JsonIgnore
	protected I18nDetailedMessageID detailedMsgID;
	@JsonIgnore
	protected String[] detailedMsgParams;

	/**
	 * Keys are VerificationInputOutput constant names, as stored by addInput, or any strings put
	 * in through setInput or the live map from getInput.
	 */
	protected Map<String, String> input;
	private Map<String, String> output;

	/**
	 * A custom serializer and deserializer pair sets the wire format of the timestamp instead of
	 * Jackson's default Date handling.
	 */
	@JsonSerialize(using = DateTimeWithTimeZoneSerializer.class)
	@JsonDeserialize(using = DateTimeWithTimeZoneDeserializer.class)
	private Date verificationTimestamp;

	/**
	 * In XML the children appear inside one verificationResultList element, each as a
	 * verificationResult element.
	 */
	@JacksonXmlElementWrapper(localName ="verificationResultList")
	@JacksonXmlProperty(localName = "verificationResult")
	protected List<VerificationResult> verificationResultList;

	public VerificationResult() {
	}

	//Copy constructor
	public VerificationResult(VerificationResult v) {
		// The ID, state, strings and message ID are shared references, while arrays, maps, the
		// timestamp and the child list get new containers, so edits to the copy's collections
		// don't reach the original.
		this.verificationId = v.verificationId;
		this.version = v.version;
		this.verificationName = v.verificationName;
		this.verificationTextualDescription = v.verificationTextualDescription;
		this.verificationState = v.verificationState;
		this.verificationResultDetailedMessage = v.verificationResultDetailedMessage;
		this.stackTrace = v.stackTrace;
		this.detailedMsgID = v.detailedMsgID;
		if (v.detailedMsgParams!=null) {
			this.detailedMsgParams = new String[v.detailedMsgParams.length];
			System.arraycopy(v.detailedMsgParams, 0, this.detailedMsgParams, 0, v.detailedMsgParams.length);
		}
		if (v.input!=null) {
			this.input = new HashMap<>();
			for (String key : v.input.keySet()) {
				this.input.put(key, v.input.get(key));
			}
		}
		if (v.output!=null) {
			this.output = new HashMap<>();
			for (String key : v.output.keySet()) {
				this.output.put(key, v.output.get(key));
			}
		}
		if (v.verificationTimestamp!=null) {
			this.verificationTimestamp = new Date(v.verificationTimestamp.getTime());
		}
		// Children are copied recursively, duplicating the whole subtree; the copy's list is a
		// LinkedList whatever list type the source used.
		if (v.verificationResultList!=null) {
			this.verificationResultList = new LinkedList<>();
			for (VerificationResult rv : v.verificationResultList) {
				this.verificationResultList.add(new VerificationResult(rv));
			}
		}
	}
	@JsonIgnore
	public I18nDetailedMessageID getDetailedMsgID() {
		return detailedMsgID;
	}
	@JsonIgnore
	public String[] getDetailedMsgParams() {
		return detailedMsgParams;
	}

	public String getVerificationName() {
		return verificationName;
	}

	public void setVerificationName(String verificationName) {
		this.verificationName = verificationName;
	}


	public Date getVerificationTimestamp() {
		return verificationTimestamp;
	}

	public void setVerificationTimestamp(Date verificationTimestamp) {
		this.verificationTimestamp = verificationTimestamp;
	}

	/**
	 * Returns the live map, creating it if absent, so callers can change outputs through it
	 * directly.
	 */
	public Map<String, String> getOutput() {
		if (output == null) {
			output = new HashMap<>();
		}
		return output;
	}

	/**
	 * Stores under the key's constant name and overwrites any earlier value for that key.
	 */
	public void addOutput(VerificationInputOutput key, String value) {
		if (output==null) {
			output = new HashMap<>();
		}
		output.put(key.name(), value);
	}

	public void addOutput(VerificationInputOutput key, Enum<?> value) {
		addOutput(new VerificationProperty(key, value));
	}

	public void addOutput(VerificationProperty vp) {
		if (output==null) {
			output = new HashMap<>();
		}
		output.put(vp.getKey().name(), vp.getValue());
	}

	/**
	 * Returns this so calls can be chained, e.g. r.addInput(a).addInput(b).
	 */
	public VerificationResult addInput(VerificationProperty vp) {
		if (input==null) {
			input = new HashMap<>();
		}
		input.put(vp.getKey().name(), vp.getValue());
		return this;
	}

	public VerificationResult addInput(VerificationInputOutput key, String value) {
		return addInput(new VerificationProperty(key, value));
	}

	public VerificationProperty getOutputData(VerificationInputOutput key) {
		if (output==null) {
			output = new HashMap<>();
		}
		return new VerificationProperty(key, output.get(key.name()));
	}

	/**
	 * Each stored key is turned back into a constant with valueOf, which throws
	 * IllegalArgumentException if the map holds a key that is no VerificationInputOutput name,
	 * such as one added through getOutput's live map.
	 */
	public Collection<VerificationProperty> getOutputData() {
		if (output==null) {
			output = new HashMap<>();
		}
		Set<VerificationProperty> vps = new HashSet<>();
		for (String k : output.keySet()) {
			vps.add(new VerificationProperty(VerificationInputOutput.valueOf(k), output.get(k)));
		}
		return vps;
	}

	/**
	 * A missing key still yields a property object, built from the null that the map lookup
	 * returns.
	 */
	public VerificationProperty getInputData(VerificationInputOutput key) {
		if (input==null) {
			input = new HashMap<>();
		}
		return new VerificationProperty(key, getInput().get(key.name()));
	}

	public boolean hasPlaceholderNullInput(VerificationInputOutput key) {
		// True only when the stored input string equals the name of Placeholder.NULL; a missing
		// input gives false.
		return Placeholder.NULL.name().equals(getInputData(key).getValue());
	}

	/**
	 * Only keys present with a non-null value land in the result: asking for A and B when input
	 * holds just A gives a one-entry map.
	 */
	public Map<VerificationInputOutput, VerificationProperty> getInputData(VerificationInputOutput... keys) {
		if (input==null) {
			input = new HashMap<>();
		}
		Map<VerificationInputOutput, VerificationProperty> n = new HashMap<>();
		for (VerificationInputOutput k : keys) {
			if (input.containsKey(k.name()) && input.get(k.name())!=null) {
				n.put(k, new VerificationProperty(k, input.get(k.name())));
			}
		}
		return n;
	}

	public VerificationID getVerificationId() {
		return verificationId;
	}

	public void setVerificationId(VerificationID verificationId) {
		this.verificationId = verificationId;
	}

	public String getVerificationTextualDescription() {
		return verificationTextualDescription;
	}

	public void setVerificationTextualDescription(
			String verificationTextualDescription) {
		this.verificationTextualDescription = verificationTextualDescription;
	}

	public VerificationState getVerificationState() {
		return verificationState;
	}

	public void setVerificationState(VerificationState verificationState) {
		this.verificationState = verificationState;
	}

	public String getVerificationResultDetailedMessage() {
		return verificationResultDetailedMessage;
	}

	public void setVerificationResultDetailedMessage(String verificationResultDetailedMessage) {
		this.verificationResultDetailedMessage = verificationResultDetailedMessage;
	}

	/**
	 * Stores the varargs array itself, not a copy; neither value is serialized.
	 */
	public void setDetailedMessage(I18nDetailedMessageID detailedMsgID, String... detailedMsgParams) {
		this.detailedMsgID=detailedMsgID;
		this.detailedMsgParams=detailedMsgParams;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * Hands back a fresh copy, so adding to or removing from the returned list leaves this result
	 * unchanged; use addVerificationResult and removeSubResult to change children. A call also
	 * leaves an empty backing list in place of null.
	 */
	public List<VerificationResult> getVerificationResultList() {
		if (verificationResultList==null) {
			verificationResultList = new LinkedList<>();
		}
		return new LinkedList<>(verificationResultList);
	}

	/**
	 * Removes the first direct child equal to rm by equals; deeper descendants are not searched.
	 */
	public void removeSubResult(VerificationResult rm) {
		if (verificationResultList != null) {
			verificationResultList.remove(rm);
		}
	}

	/**
	 * Finds the first direct child whose ID is the same reference (==) and removes it; the search
	 * walks a copy, and the call to getVerificationResultList guarantees the backing list exists
	 * before remove runs.
	 */
	public void removeSubResult(VerificationID id) {
		VerificationResult tmp = null;
		for (VerificationResult ver : getVerificationResultList()) {
			if (ver.verificationId == id) {
				tmp = ver;
				break;
			}
		}
		if (tmp != null) {
			verificationResultList.remove(tmp);
		}
	}

	/**
	 * Keeps the caller's list itself, so later changes made through either reference are shared.
	 */
	public void setVerificationResultList(List<VerificationResult> verificationResultList) {
		this.verificationResultList = verificationResultList;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Map<String, String> getInput() {
		if (input==null) {
			input = new HashMap<>();
		}
		return input;
	}

	public void setInput(Map<String, String> input) {
		this.input = input;
	}

	@Override
	public String toString() {
		// Renders as pretty-printed JSON; on a Jackson failure the error message text is returned
		// instead.
		return RKObjectMapper.stringify(this);
	}

	/**
	 * Depth-first pre-order search: each child is checked before its own descendants and the first
	 * match wins, null when none matches. IDs are compared by reference, and the node this is
	 * called on is never compared itself.
	 */
	public VerificationResult getSubResult(VerificationID id) {
		for (VerificationResult res : getVerificationResultList()) {
			if (res.getVerificationId()==id) {
				return res;
			}
			if (res.getVerificationResultList()!=null && !res.getVerificationResultList().isEmpty()) {
				VerificationResult r = res.getSubResult(id);
				if (r!=null) { return r; }
			}
		}
		return null;
	}
	/**
	 * Appends to the backing list, creating it on first use.
	 */
	public void addVerificationResult(VerificationResult result){
	  if(this.verificationResultList == null){
	    this.verificationResultList = new LinkedList<>();
	  }
	  this.verificationResultList.add(result);
	}
	
	/**
	 * Empties the children in place; a null list stays null.
	 */
	public void clearVerificationResults() {
		if (this.verificationResultList!=null) {
			verificationResultList.clear();
		}
	}
}
