/*
 * Turns social item rows into minimal EmailMessage objects. The interaction id and profile id come
 * from the row, while the group and tenant come from the MailAccount given at construction. The
 * row's own groupId column is not used.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.db.model.EmailMessage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SocialItem2EmailRowMapper implements RowMapper<EmailMessage> {

    /**
     * Must be set through the constructor before mapRow runs; mapRow reads it for every row.
     */
    private MailAccount account = null;

    public SocialItem2EmailRowMapper( MailAccount account ) {
        this.account = account;
    }

    @Override
    public EmailMessage mapRow(ResultSet resultSet, int rowNum) throws SQLException {

        EmailMessage message = new EmailMessage();

        message.setGroupId( account.getGroupId() );
        message.setInteractionId( resultSet.getString( "id" ) );
        message.setProfileId( resultSet.getLong( "profileId" ) );
        message.setTenantId( account.getTenantId() );

        return message;
    }

}
