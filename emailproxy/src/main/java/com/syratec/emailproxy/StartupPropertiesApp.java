/*
 * Binds the single app.naslocation property, and Hibernate Validator's @NotEmpty makes startup
 * fail if it is missing or empty; StartupProperties copies the value in its constructor.
 */
package com.syratec.emailproxy;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties(prefix = "app")
@Validated
public class StartupPropertiesApp {

	@NotEmpty
	private String naslocation;

	public String getNaslocation() {
		return naslocation;
	}

	public void setNaslocation(String naslocation) {
		this.naslocation = naslocation;
	}

	/**
	 * Prints the location only when it is set, giving "StartupPropertiesApp []" otherwise.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StartupPropertiesApp [");
		if (naslocation != null) {
			builder.append("naslocation=")
			.append(naslocation);
		}
		builder.append("]");
		return builder.toString();
	}

}
