/*
 * Builds one MIME message from the values stored by the setters and sends it through JavaMail's
 * Transport. The setters only store values, and send reads them all at once, so setTo must be
 * called before send, which reads mTo.length. The message is a multipart: the body text comes
 * first, then one part per attachment in the order the attachments were added.
 */
package calsadex.android.NimbusCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail with attachments over SMTP. The server is taken from the mail.smtp.* system
 * properties (mail.smtp.host, mail.smtp.port).
 */
public class Mailer
{
    private String[] mTo;
    private String mFrom;
    private String mSubject;
    private String mBody;
    /**
     * File paths are kept as given and attached only during send; adding the same path twice
     * attaches it twice.
     */
    private final List<String> mAttachments = new ArrayList<String>();

    public void setTo(String[] to)
    {
        mTo = to;
    }

    public void setFrom(String from)
    {
        mFrom = from;
    }

    public void setSubject(String subject)
    {
        mSubject = subject;
    }

    public void setBody(String body)
    {
        mBody = body;
    }

    public void addAttachment(String filename)
    {
        mAttachments.add(filename);
    }

    public boolean send() throws Exception
    {
        // The system properties are the defaults of a new Properties built on each call, so
        // mail.smtp.host and mail.smtp.port set before send are picked up.
        Session session = Session.getInstance(new Properties(System.getProperties()));
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mFrom));
        InternetAddress[] to = new InternetAddress[mTo.length];
        for (int i = 0; i < mTo.length; i++)
            to[i] = new InternetAddress(mTo[i]);
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(mSubject);
        message.setSentDate(new Date());

        Multipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(mBody);
        multipart.addBodyPart(text);
        // Each path becomes its own body part after the text part.
        for (String filename : mAttachments)
        {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(filename);
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        // Any failure arrives as an exception, so send only ever returns true.
        Transport.send(message);
        return true;
    }
}
