/*
 * Exercises the client beans the application uses to reach outside HTTP services, checking both
 * what they return and what the HTTP server at STAND_IN recorded or stored. One test drives an
 * inbound email through create, content, attachment, upload, publish and complete, then reads the
 * server's /_state. Another posts through the shared HTTP and WebClient services and checks how
 * success, error answers and unreachable hosts surface. The third wraps an EWS Service so a 401
 * answer triggers a token refresh, then reads vault secrets. IntegrationTest.resetState empties
 * the server's request log before each test, so received() counts only this test's calls.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.independentsoft.exchange.OAuthToken;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.oauth2.OAuth2Utils;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.service.clients.InboundEmailApiClient;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;
import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.Email;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/** The foundation's clients of the maker's HTTP services, against the stand-in. */
class FoundationClientsTest extends IntegrationTest {
	@Autowired
	private InboundEmailApiClient client;
	@Autowired
	private TokenServiceWrapperFactory wrapperFactory;

	@Test
	void inboundEmailIsCreatedFilledPublishedAndCompleted() throws Exception {
		CreateInboundEmailRequest request = new CreateInboundEmailRequest();
		request.setExternalId("<clients-test@customer.example>");
		request.setSubject("Order 42");
		// The same string "1" is passed to every later client call for this email, and the created
		// email must carry a THREAD rel.
		Email email = client.createInboundEmail(request, "1");
		assertThat(email.getRels()).extracting(r -> r.getType()).contains("THREAD");
		assertThat(client.createInboundEmailContent("Where is my order?", "1", email.getId(), "TEXT")).isTrue();
		CreateInboundEmailAttachmentRequest attachment = new CreateInboundEmailAttachmentRequest();
		attachment.setFileName("invoice.pdf");
		AttachmentUpload upload = client.createInboundEmailAttachment(attachment, "1", email.getId());
		// Uploads 1234 zero bytes to the URI the previous call handed back, and the stored
		// attachment's size below must match that count.
		client.uploadInboundEmailAttachment(upload.getUri(), new ByteArrayInputStream(new byte[1234]));
		assertThat(client.publishInboundEmail("1", email.getId())).isTrue();
		assertThat(client.completeInboundEmail("1", email.getId())).isTrue();
		// Completing an unknown id yields false rather than throwing.
		assertThat(client.completeInboundEmail("1", "no-such-email")).isFalse();

		// /_state holds the server's emails keyed by id, and the checks below prove that each
		// client call reached it, ending in status COMPLETED.
		JSONObject stored = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails").getJSONObject(email.getId());
		assertThat(stored.getString("subject")).isEqualTo("Order 42");
		assertThat(stored.getString("status")).isEqualTo("COMPLETED");
		assertThat(stored.getJSONObject("contents").getString("TEXT")).isEqualTo("Where is my order?");
		assertThat(stored.getJSONArray("attachments").getJSONObject(0).getString("fileName")).isEqualTo("invoice.pdf");
		assertThat(stored.getJSONArray("attachments").getJSONObject(0).getInt("size")).isEqualTo(1234);
		// Exactly one publish request reached the server for this email.
		assertThat(received("/inbound-emails/" + email.getId() + "/publish")).hasSize(1);
	}

	@Test
	void httpServiceAndWebClientPost() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String url = STAND_IN + "/outbound-email/v1/email/notifications/domains/1/profiles/4";
		// The cast passes null as the whole varargs array rather than as one null element.
		ResponseEntity<String> answer = SccAppContextUtil.getHttpService().invokePost(new HttpConfig(url, null, null), String.class,
				new HttpEntity<>("{\"subject\":\"Account failure\"}", headers), (Object[]) null);
		assertThat(answer.getStatusCodeValue()).isEqualTo(200);
		// The posted body reached the server and still contains the subject.
		assertThat(received("/notifications/domains/1/profiles/4").get(0).getString("body")).contains("Account failure");
		// error answers come back as the response, unreachable hosts as null (NotificationManagerImpl tells them apart)
		assertThat(SccAppContextUtil.getHttpService().invokePost(new HttpConfig(STAND_IN + "/nowhere", null, null), String.class,
				new HttpEntity<>("{}", headers), (Object[]) null).getStatusCodeValue()).isEqualTo(404);
		// Nothing listens on port 1 of localhost, so the connection fails and invokePost returns
		// null instead of throwing.
		assertThat(SccAppContextUtil.getHttpService().invokePost(new HttpConfig("http://127.0.0.1:1/x", null, null), String.class,
				new HttpEntity<>("{}", headers), (Object[]) null)).isNull();

		// block() waits on the Mono and turns the reactive answer into the body string.
		String workItem = SccAppContextUtil.getWebClientService()
				.invokeWebClientPostSvc(STAND_IN + "/interaction/orgs/1/workitems/77/new", String.class, "{\"a\":1}", headers).block();
		assertThat(new JSONObject(workItem).getString("status")).isEqualTo("ACCEPTED");
		assertThat(received("/workitems/77/new").get(0).getString("body")).isEqualTo("{\"a\":1}");
		// a failure answer fails the Mono (IntrxSvcDispatchHandler then falls back)
		assertThatThrownBy(() -> SccAppContextUtil.getWebClientService()
				.invokeWebClientPostSvc(STAND_IN + "/interaction/nowhere", String.class, "{}", headers).block())
				.isInstanceOf(WebClientResponseException.NotFound.class);
	}

	@Test
	void tokenIsRefreshedOnceOnAuthenticationFailureAndVaultGivesSecrets() throws Exception {
		// as IDSMessageHandler wraps an EWS service; the mailbox accepts only the refreshed token
		GREENMAIL.setUser("token4@example.com", "token4@example.com", "token4-access-2");
		// The first call uses the current token and is refused with 401, the wrapper refreshes and
		// retries, and exactly one refresh request is logged.
		Service service = wrap(4L);
		assertThat(service.getFolder(StandardFolder.INBOX)).isNotNull();
		assertThat(received("/oauth2/tenants/1/tokens/4/refresh")).hasSize(1);
		// still refused after the refresh: no second refresh
		GREENMAIL.setUser("token4@example.com", "token4@example.com", "other");
		// With a password that no refresh yields, the retry also fails and the ServiceException
		// reaches the caller, while the refresh count rises from 1 to 2, one per wrap.
		assertThatThrownBy(() -> wrap(4L).getFolder(StandardFolder.INBOX)).isInstanceOf(ServiceException.class);
		assertThat(received("/oauth2/tenants/1/tokens/4/refresh")).hasSize(2);
		// a revoked refresh token fails the refresh, as NotificationHandler recognises
		assertThatThrownBy(() -> wrap(3L).getFolder(StandardFolder.INBOX)).matches(OAuth2Utils::isRefreshTokenRevoked);

		// Secret 101 of tenant 1 comes from the sample data, while an id with no secret, 999,
		// throws IllegalStateException rather than returning null.
		assertThat(CustomerVaultManager.getSecret(1L, 101)).isEqualTo("pop3@example.com");
		assertThatThrownBy(() -> CustomerVaultManager.getSecret(1L, 999)).isInstanceOf(IllegalStateException.class);
	}

	/**
	 * Builds a fresh EWS Service at a local endpoint for the token4 mailbox and wraps it for
	 * tenant 1 and the given token id. The first lambda puts an access token on the service, and
	 * the second marks a ServiceException with response code 401 as the failure that triggers a
	 * refresh.
	 */
	private Service wrap(long tokenId) {
		Service service = new Service("http://127.0.0.1:3143/EWS/Exchange.asmx");
		service.setUsername("token4@example.com");
		return wrapperFactory.wrap(1L, tokenId, service, (s, token) -> s.setOAuthToken(new OAuthToken(token.getAccessTokenValue())),
				t -> t instanceof ServiceException && "401".equals(((ServiceException) t).getResponseCode()));
	}
}
