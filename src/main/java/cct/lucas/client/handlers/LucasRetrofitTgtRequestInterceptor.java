/*
 * Adds the TGT fixed at construction to every request as the query parameter "tgt", and adds
 * nothing when the TGT is null.
 */
package cct.lucas.client.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RequestInterceptor;

public class LucasRetrofitTgtRequestInterceptor implements RequestInterceptor {

	protected static final Logger LOGGER = LoggerFactory.getLogger(LucasRetrofitTgtRequestInterceptor.class.getCanonicalName());

	private String tgt;

	public LucasRetrofitTgtRequestInterceptor(String tgt) {
		this.tgt = tgt;
	}
	@Override
	public void intercept(RequestInterceptor.RequestFacade request) {
		if (this.tgt != null) {
			request.addQueryParam("tgt", this.tgt);
			LOGGER.debug("Setting TGT as query parameter");
		}
	}
}
