package logs

/** The send button given back after an upload: it starts an upload again, as at first. */
typealias RestoreSendClickListener = UploadClickListener
