/*
 * Maps a push message's JSON payload with Jackson. The keys "ANA" and "ANAF" each read into a
 * nested open action, which holds an auto-cancel flag, a power hook block id with string
 * parameters, and a deep link URL. getOpenAction chooses which of the two actions to use, and the
 * hasPowerHookBlock and hasDeepLinkUrl checks read through that choice. Unknown keys are ignored
 * when reading, and null fields are left out when writing, which toString relies on to render the
 * payload back to JSON.
 */
package com.dorvilor.push;

import com.dorvilor.json.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

/**
 * Encapsulates the Artisan-specific payload of the push message.  We use @JsonProperty annotations
 * to map payload properties into object property names
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ArtisanPushPayload {
	@JsonProperty("ANA")
	private ArtisanPushOpenAction onOpenAction;
	@JsonProperty("ANAF")
	private ArtisanPushOpenAction onOpenActionForce; // Either this or onOpenAction


	@JsonIgnoreProperties(ignoreUnknown = true)
	public class ArtisanPushOpenAction {
		@JsonProperty("D")
		private String autoCancelFlag;
        @JsonProperty("PH")
        private String powerHookBlockId;
        @JsonProperty("PHP")
        private Map<String, String> powerHookBlockParameters;
        @JsonProperty("URL")
        private String deepLinkURL;


        public String getPowerHookBlockId() {
            return powerHookBlockId;
        }


        public Map<String, String> getPowerHookBlockParameters() {
            return powerHookBlockParameters;
        }


        public String getDeepLinkURL() {
            return deepLinkURL;
        }


		@JsonIgnore
		public boolean isAutoCancelNotification() {
			// A missing flag counts as auto-cancel, so only a non-null value other than "1" turns
			// it off: null or "1" gives true, and "0" gives false.
			if (autoCancelFlag != null && !"1".equals(autoCancelFlag)) {
				return false;
			}

			return true;
		}
	}


	@JsonIgnore
	public final ArtisanPushOpenAction getOpenAction() {
		final ArtisanPushOpenAction openAction;
		// "ANA" wins whenever it is present, even if "ANAF" is also set; "ANAF" is used only when
		// "ANA" is absent.
		if (onOpenAction == null && onOpenActionForce != null) {
			openAction = onOpenActionForce;
		} else {
			openAction = onOpenAction;
		}

		return openAction; 
	}



    @JsonIgnore
    public final boolean hasPowerHookBlock() {
        return getOpenAction() != null && getOpenAction().getPowerHookBlockId() != null;
    }


    @JsonIgnore
    public final boolean hasDeepLinkUrl() {
        return getOpenAction() != null && getOpenAction().getDeepLinkURL() != null;
    }


    @JsonIgnore
    public final boolean isOpenActionEmpty() {
        // Unlike getOpenAction, this checks both raw fields directly.
        return onOpenAction == null && onOpenActionForce == null;
    }


	@Override
	public String toString() {
		String str = "";
		try {
			// If serialization fails, the exception is swallowed and the initial empty string is
			// returned.
			str = ObjectMapperProvider.getSecondaryMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
		}
		return str;
	}
}
