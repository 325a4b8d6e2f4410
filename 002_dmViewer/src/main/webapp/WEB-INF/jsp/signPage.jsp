<%-- /sign: signs the session's files: signHash gives the hashes, signData takes the signatures
     made for them (pasted from the signing tool, one a hash) --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Signing</title>
<script src="js/viewer.js"></script>
</head>
<body>
<label>hash <input id="algo" value="SHA-256"></label>
<button id="hashes">Get hashes</button>
<ol id="list"></ol>
<button id="sign">Sign</button>
<span id="result"></span>
<script>
  const list = document.getElementById('list');
  document.getElementById('hashes').onclick = () => fillHashes(document.getElementById('algo').value, list);
  document.getElementById('sign').onclick = async () => {
    document.getElementById('result').textContent = await signData(pastedSignatures(list));
  };
</script>
</body>
</html>
