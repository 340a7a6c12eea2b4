// Stands in for the platform's base module entity BaseMail (the record of sent mails).
package com.zk.base.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A mail the application sent or tried to send (table base_mail): sender, receiver, subject and
 * content, when it was handed in and sent, and the result (BaseConstUtil.SEND_SUCCESS or
 * SEND_FAILED) with its message.
 */
@Entity
@Table(name = "base_mail")
public class BaseMail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "sender")
    private String sender;

    @Column(name = "receiver")
    private String receiver;

    @Column(name = "subject")
    private String subject;

    @Lob
    @Column(name = "content")
    private String content;

    @Column(name = "commit_time")
    private Timestamp commitTime;

    @Column(name = "send_time")
    private Timestamp sendTime;

    @Column(name = "ret")
    private Short ret;

    @Column(name = "ret_message", length = 1000)
    private String retMessage;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Timestamp getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(Timestamp commitTime) {
        this.commitTime = commitTime;
    }

    public void setSendTime(Timestamp sendTime) {
        this.sendTime = sendTime;
    }

    public void setRet(Short ret) {
        this.ret = ret;
    }

    public void setRetMessage(String retMessage) {
        this.retMessage = retMessage;
    }
}
